/*
 * Gathers fifteen chart blocks from the device one response at a time and then spreads them over
 * the fragment's device entity. Each successful response is decoded and added to the shared
 * chartLists, and chartProcess is advanced. The loader is then called again until fifteen have
 * arrived. The last response fills the entity's fields, redraws the chart and clears the
 * refreshing flag. A failed or empty response spends one unit of the shared exportChartRefreshing
 * budget and calls the loader again; once the budget is used up, the refresh is abandoned.
 */
package com.bralevo.deviceWSD1500H

import android.util.Log
import java.util.Date
import kotlin.jvm.internal.Ref

class ChartDataCollector(
    internal val fragment: WSD1500HFragment,
    private val chartLists: ArrayList<ChartDataChartList>,
    private val chartProcess: Ref.IntRef,
    private val getAllChartList: AllChartListLoader,
    private val exportChartRefreshing: Ref.IntRef
) : Function2<Boolean, ArrayList<Int>, Unit> {

    override fun invoke(isOK: Boolean, list: ArrayList<Int>) {
        // A successful call that returns an empty list is handled as a failure.
        if (isOK && !list.isEmpty()) {
            // uncompress
            val uncompressed = fragment.mViewModel.setChartArray100Uncompress(list)
            val chartDataChartList = ChartDataChartList()
            chartDataChartList.list = uncompressed
            try {
                // The time is read from the raw list, not the decoded one. For example, bytes 0,
                // 1, 0, 2 at indices 103 to 106 give (0*256+1)*65536 + (0*256+2) = 65538.
                chartDataChartList.time = (list[103] * 256 + list[104]) * 256 * 256 + (list[105] * 256 + list[106])
            } catch (e: IndexOutOfBoundsException) {
                // A list shorter than 107 entries leaves time at 0, and the block is still kept.
                e.printStackTrace()
            }
            chartLists.add(chartDataChartList)

            // chartProcess and chartLists are shared with the loader, so this count decides how
            // many more requests are made.
            chartProcess.element++
            if (chartProcess.element < 15) {
                getAllChartList()

            } else {
                for (chartList in chartLists) {
                    Log.i("chartArrayList", "list:" + chartList.list)
                }
                // The index mapping assumes chartLists held one entry per successful response, in
                // arrival order, starting empty: indices 0 to 4 are the current set, 5 to 9 the
                // last set, and 10 to 14 the set before that.
                fragment.deviceEntity.graphPoints = chartLists[0].list
                fragment.deviceEntity.fromLastTime = chartLists[0].time

                fragment.deviceEntity.setPoints = chartLists[1].list
                fragment.deviceEntity.graphPoints_v2 = chartLists[2].list
                fragment.deviceEntity.setPoints_v2 = chartLists[3].list
                fragment.deviceEntity.outPoint = chartLists[4].list

                fragment.deviceEntity.lastGraphPoints = chartLists[5].list
                fragment.deviceEntity.lastSetPoints = chartLists[6].list
                fragment.deviceEntity.lastGraphPoints_v2 = chartLists[7].list
                fragment.deviceEntity.lastSetPoints_v2 = chartLists[8].list
                fragment.deviceEntity.lastOutPoint = chartLists[9].list

                fragment.deviceEntity.last2GraphPoints = chartLists[10].list
                fragment.deviceEntity.last2SetPoints = chartLists[11].list
                fragment.deviceEntity.last2GraphPoints_v2 = chartLists[12].list
                fragment.deviceEntity.last2SetPoints_v2 = chartLists[13].list
                fragment.deviceEntity.last2OutPoint = chartLists[14].list

                fragment.deviceEntity.lastPlotTime = Date()

                //renew chart
                fragment.renewChart()
                fragment.chartRefreshing = false
                // The completion runnable is posted only for a manual refresh, and only when the
                // fragment still has an activity.
                if (fragment.manualRefreshing) {
                    fragment.activity?.runOnUiThread(ChartDataDoneRunnable(this))
                }
            }
        } else {
            // chartProcess is not advanced here, so the retry re-requests the same block.
            if (exportChartRefreshing.element > 0) {
                exportChartRefreshing.element--

                getAllChartList()
            } else {
                // With the retry budget at zero, refreshing stops and the fragment keeps its
                // previous chart data.
                fragment.chartRefreshing = false
                if (fragment.manualRefreshing) {
                    fragment.activity?.runOnUiThread(ChartDataFailedRunnable(this))
                }
            }
        }
    }

}
