package com.bralevo.deviceDev2615

import android.widget.Toast

import com.bralevo.R

/**
 * Posted on the UI thread when a user-started chart refresh has stored its four lists.
 */
class ChartDataFinishedRunnable(private val handler: ChartDataHandler) : Runnable {
    override fun run() {
        handler.fragment.manualRefreshing = false
        Toast.makeText(handler.fragment.context, handler.fragment.getString(R.string.refreshSucceed), Toast.LENGTH_SHORT).show()
    }
}
