package com.bralevo

import android.app.Application
import com.google.firebase.FirebaseApp

/** Robolectric starts no manifest provider, so FirebaseInitProvider's part is done here. */
class TestApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseApp.initializeApp(this)
    }
}
