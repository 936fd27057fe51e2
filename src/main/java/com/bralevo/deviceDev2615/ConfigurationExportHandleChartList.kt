package com.bralevo.deviceDev2615

import java.util.ArrayList

/**
 * Ignores every reply; it holds the slot until the real collector is assigned.
 */
object ConfigurationExportHandleChartList :(Boolean, ArrayList<Int>) -> Unit {
    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {

    }

}
