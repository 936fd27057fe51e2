/*
 * Receives one chart block per successful reply, decodes it through the view model and appends it
 * with its timestamp to the shared chartLists. The shared chartProcess counter tracks collected
 * blocks: below 15 it requests the next block, and at 15 it runs handle, sorts the lists, then
 * writes the CSV. On a failed or empty reply it re-requests while exportChartRefreshing is
 * positive, decrementing it each time, and otherwise only calls handle.
 */
package com.bralevo.deviceWSD1500H

import kotlin.jvm.internal.Ref

internal class CollectChartListLambda(
    private val parent: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>,
    private val chartProcess: Ref.IntRef,
    private val getAllChartList: AllChartListLoader,
    private val handle: Function0<Unit>,
    private val sortList: SortChartListsLambda,
    private val generateCsv: GenerateCsvLambda,
    private val exportChartRefreshing: Ref.IntRef
) : Function2<Boolean, ArrayList<Int>, Unit> {
    override fun invoke(isSuccess: Boolean, validDataList: ArrayList<Int>) {
        if (isSuccess && validDataList.isNotEmpty()) {
            //解析上傳歷史資料
            val logList =
                parent.fragment.mViewModel.setChartArray100Uncompress(
                    validDataList
                )
            //將此次歷史資料放入vector中
            val temp = ConfigurationChartList()
            temp.list = logList
            try {
                // Values 103 to 106 form a big-endian 32-bit time, so 0,0,1,2 gives
                // ((0*256+0)*256+1)*256+2 = 258. If the reply is too short, the trace is printed
                // and time keeps its default.
                temp.time =
                    (((((validDataList[103] * 256 + validDataList[104]) * 256) + validDataList[105]) * 256) + validDataList[106])

            } catch (s: IndexOutOfBoundsException) {
                s.printStackTrace()
            }
            chartLists.add(temp)
            chartProcess.element++
            //圖形採集完成
            if (chartProcess.element < 15) {
                getAllChartList.invoke()
            } //搜集15張圖表數據
            else {
                //開始產生csv檔案
                handle.invoke()
                // Sorting must come first because the CSV writer reads only sortedList and
                // sortedTimelist, which this step fills.
                sortList.invoke()
                generateCsv.invoke()
            }
        } else {
            if (exportChartRefreshing.element > 0) {
                exportChartRefreshing.element--
                getAllChartList.invoke()
            } else {
                handle.invoke()
            }
        }
    }
}
