package com.bralevo.deviceDev2615

import java.util.ArrayList

/**
 * Ignores every reply; it holds the slot until the real reader is assigned.
 */
object ConfigurationExportHandleChartList :(Boolean, ArrayList<Int>) -> Unit {
    override fun invoke(p1: Boolean, p2: ArrayList<Int>) {

    }

}
