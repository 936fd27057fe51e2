/*
 * Provides one shared callback that takes a success flag and an integer list, for chart list
 * export results.
 */
package com.bralevo.deviceTD120W

object ExportHandleChartListCallback : (Boolean, ArrayList<Int>) -> Unit {
    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {
    }
}
