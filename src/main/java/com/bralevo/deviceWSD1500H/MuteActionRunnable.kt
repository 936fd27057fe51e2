package com.bralevo.deviceWSD1500H

/**
 * Dismisses the alarm snackbar once the device has answered the mute request.
 */
class MuteActionRunnable(private val callback: MuteActionCallback) : Runnable {
    override fun run() {
        callback.fragment.snackBar.dismiss()
    }
}
