package com.bralevo.deviceWSD1500H

import android.widget.Toast

/**
 * Ends a manual chart refresh whose retries ran out; the stored points stay as they were.
 */
class ChartDataFailedRunnable(private val collector: ChartDataCollector) : Runnable {
    override fun run() {
        Toast.makeText(collector.fragment.context, "Refresh failed, please try again.", Toast.LENGTH_SHORT).show()
    }
}
