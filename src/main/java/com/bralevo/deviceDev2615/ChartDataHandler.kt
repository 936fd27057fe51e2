/*
 * Gathers four chart blocks, one per device reply, into the shared chartLists and then publishes
 * them to the fragment's device entity. Each good reply is uncompressed by the view model, given a
 * time read from the raw data, and appended; chartProcess counts the blocks, and getAllChartList
 * asks for the next one until four have arrived. A failed or empty reply is retried while
 * exportChartRefreshing is above zero, which it decrements; otherwise the refresh ends.
 */
package com.bralevo.deviceDev2615

import android.util.Log

import java.util.ArrayList
import java.util.Date

import kotlin.jvm.internal.Ref

class ChartDataHandler (
    val fragment: Dev2615Fragment,
    private val chartLists: ArrayList<ChartDataChartList>,
    private val chartProcess: Ref.IntRef,
    private val getAllChartList: (() -> Unit),
    private val exportChartRefreshing: Ref.IntRef) :
    (Boolean, ArrayList<Int>) -> Unit {
    override fun invoke(boolean: Boolean, dataList: ArrayList<Int>) {
        if(boolean&&dataList.isNotEmpty()   ){

            val list = fragment.mViewModel.setChartArray100Uncompress(dataList)
            val chartlist = ChartDataChartList().apply {

                this.list = list
                try {
                    // Reads four entries as one big-endian number: entries 0,1,0,2 give
                    // (0*256+1)*65536+0*256+2 = 65538. A list too short to reach index 106 leaves
                    // time at 0.
                    this.time = (dataList[103] * 256 + dataList[104]) * 256 * 256 + dataList[105] * 256 + dataList[106]
                }catch (e: IndexOutOfBoundsException){
                    e.printStackTrace()
                }
            }
            chartLists.add(chartlist)
            chartProcess.element++


            if(chartProcess.element < 4){
                getAllChartList()
            }else {
                for (item in chartLists) {
                    Log.i("chartArrayList", "list:" + item.list )
                }


                // Blocks are used in arrival order: the first gives graph points and the time, the
                // second set points, and the third and fourth the two _v2 lists.
                fragment.deviceEntity.graphPoints = chartLists[0].list
                fragment.deviceEntity.fromLastTime = chartLists[0].time
                fragment.deviceEntity.setPoints = chartLists[1].list
                fragment.deviceEntity.graphPoints_v2 = chartLists[2].list
                fragment.deviceEntity.setPoints_v2 = chartLists[3].list
                fragment.deviceEntity.lastPlotTime = Date()

                fragment.renewChart()

                fragment.chartRefreshing = false


                if (fragment.manualRefreshing) {
                    fragment.activity?.runOnUiThread(ChartDataFinishedRunnable(this))
                }
            }


        }else{
            if(exportChartRefreshing.element > 0){
                exportChartRefreshing.element--
                getAllChartList()



            }else{
                fragment.chartRefreshing = false

                if (fragment.manualRefreshing) {
                    fragment.activity?.runOnUiThread(ChartDataCancelledRunnable(this))
                }
            }

        }




    }
}
