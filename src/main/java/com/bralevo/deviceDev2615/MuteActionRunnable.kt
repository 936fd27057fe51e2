package com.bralevo.deviceDev2615

import android.widget.Toast

import com.bralevo.R

/**
 * Posted on the UI thread once the device answered the mute request.
 */
class MuteActionRunnable(private val handler: MuteActionHandler) : Runnable {
    override fun run() {
        Toast.makeText(handler.fragment.context, handler.fragment.getString(R.string.muteSucceed), Toast.LENGTH_LONG).show()
    }
}
