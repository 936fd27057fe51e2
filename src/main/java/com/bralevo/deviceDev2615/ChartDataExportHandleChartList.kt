/*
 * Reply callback that ignores both the success flag and data.
 */
package com.bralevo.deviceDev2615

import java.util.ArrayList

object ChartDataExportHandleChartList : (Boolean,ArrayList<Int>) -> Unit {
    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {

    }

}
