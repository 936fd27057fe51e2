package com.bralevo.deviceDev2615

import android.widget.Toast

/**
 * Posted on the UI thread when a user-started chart refresh ran out of retries.
 */
class ChartDataCancelledRunnable(private val handler: ChartDataHandler) : Runnable {
    override fun run() {
        handler.fragment.manualRefreshing = false
        Toast.makeText(handler.fragment.context, "Refresh failed, please try again.", Toast.LENGTH_SHORT).show()
    }
}
