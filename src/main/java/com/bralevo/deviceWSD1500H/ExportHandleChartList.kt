/*
 * Ignores its arguments; it is the value in the handler slot before the real handler is assigned.
 */
package com.bralevo.deviceWSD1500H


object ExportHandleChartList : Function2<Boolean, ArrayList<Int>, Unit> {

    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {
    }
}
