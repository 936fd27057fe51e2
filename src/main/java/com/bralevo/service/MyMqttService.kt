/*
 * Logs its create, start and destroy callbacks under one tag. Each start request first runs init,
 * which has an empty body, and binding is refused.
 */
package com.bralevo.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.util.Log

class MyMqttService : Service() {
    val logTag = "MyMqttServiceDebug"
    val host = "tcp://broker.example:1883"
    val publicTopic = "/syl2615r2/readcommon"
    private fun init() {

    }

    /**
     * Returning null means no client can bind, so the service runs only through start requests.
     */
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        init()
        Log.i(logTag, "onStartCommand")
        // The restart mode is left to the base Service implementation.
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onCreate() {
        Log.i(logTag, "onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Log.i(logTag, "onDestroy")
        super.onDestroy()
    }

}
