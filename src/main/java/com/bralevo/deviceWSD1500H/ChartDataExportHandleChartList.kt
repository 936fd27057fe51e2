/*
 * Accepts a success flag and a data list, and does nothing with either.
 */
package com.bralevo.deviceWSD1500H


object ChartDataExportHandleChartList : Function2<Boolean, ArrayList<Int>, Unit> {
    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {
    }
}
