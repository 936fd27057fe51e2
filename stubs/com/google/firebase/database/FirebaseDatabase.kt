/*
 * STAND-IN for Firebase Realtime Database (firebase-database is served by no registry here):
 * only what MainActivity calls. Values are kept in memory under their paths; nothing is sent.
 */
package com.google.firebase.database

class FirebaseDatabase private constructor() {
    internal val values = mutableMapOf<String, Any?>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path.trim('/'))

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val database: FirebaseDatabase, val path: String) {
    fun child(name: String): DatabaseReference = DatabaseReference(database, "$path/${name.trim('/')}")

    fun setValue(value: Any?) {
        synchronized(database.values) { database.values[path] = value }
    }
}
