package com.bralevo.deviceWSD1500H

import android.widget.Toast

/**
 * Ends a manual chart refresh that stored all fifteen blocks.
 */
class ChartDataDoneRunnable(private val collector: ChartDataCollector) : Runnable {
    override fun run() {
        Toast.makeText(collector.fragment.context, "Refreshed!", Toast.LENGTH_SHORT).show()
    }
}
