package com.bralevo.deviceDev2615

import java.util.ArrayList

/**
 * Accepts any reply and does nothing with it.
 */
object ChartDataExportHandleChartList : (Boolean,ArrayList<Int>) -> Unit {
    override fun invoke(p1: Boolean, p2: ArrayList<Int>) {

    }

}
