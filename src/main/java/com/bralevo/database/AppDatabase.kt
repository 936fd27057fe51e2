/*
 * Opens one Room database over the device table, converting fields through Converters, and shares
 * it across the process through getInstance.
 */
package com.bralevo.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * The Room database for this app
 */
@Database(entities = [DeviceEntity::class], version = 1)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun deviceDao(): DeviceDao

    /** A closed database is forgotten, so the next getInstance opens it again. */
    override fun close() {
        super.close()
        // Clearing only when the instance is this one keeps a close on an old database from
        // dropping a newer one.
        synchronized(LOCK) { if (instance === this) instance = null }
    }

    companion object {

        // For Singleton instantiation
        @Volatile private var instance: AppDatabase? = null
        private const val DATABASE_NAME = "AppDatabase.db"
        private val LOCK = Any()
        fun getInstance(context: Context): AppDatabase {
            // The volatile read skips the lock once built, and the second check inside the lock
            // stops two threads from each building a database.
            if (instance == null) {
                synchronized(LOCK) {
                    if (instance == null) {
                        instance = Room.databaseBuilder(context.applicationContext,
                            AppDatabase::class.java, DATABASE_NAME).build()
                    }
                }
            }
            return instance!!
        }
    }


}
