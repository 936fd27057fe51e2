/*
 * Rearranges the 15 collected blocks into five continuous series and prepares them for the CSV.
 * Series j joins blocks j+10, j+5 and j, 101 samples each, into 303 slots, then stores them
 * reversed in list j. Lists 0 to 4 then copy list into sortedList, and list 0 gets one formatted
 * timestamp per sample from the plot view. This must run after all 15 blocks arrive and before
 * GenerateCsvLambda.
 */
package com.bralevo.deviceWSD1500H

import com.bralevo.viewmodel.EquipmentViewModel
import java.util.Date

internal class SortChartListsLambda(
    private val parent: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>
) : Function0<Unit> {
    override fun invoke() {
        //採集完成所有圖表數據，進行排序
        for (j in 0..4) {
            val tempList = IntArray(303)
            for (i in tempList.indices) tempList[i] = EquipmentViewModel.NO_SAMPLE
            for (r in 0..100) {
                val startPosition = r
                val middlePosition = r + 101
                val endPosition = r + 202
                // Block j+10 fills slots 0 to 100, j+5 fills 101 to 201, and j fills 202 to 302.
                // Each block needs at least 101 values.
                tempList[startPosition] = chartLists[j + 10].list[r]
                tempList[middlePosition] = chartLists[j + 5].list[r]
                tempList[endPosition] = chartLists[j].list[r]
            }
            chartLists[j].list.clear()
            // Copying in reverse puts block j first, newest sample first. For j=0, tempList[302],
            // block 0's sample 100, becomes list[0].
            for (z in tempList.size - 1 downTo 0) chartLists[j].list.add(tempList[z])
        }

        // Runs once with d=0, so step is 0 and only lists 0 to 4 are filled.
        for (d in 0..0) {
            val step = d * 4
            val firstListSize = chartLists[step].list.size
            // Pads each sortedList with NO_SAMPLE to the list size of 303, so the indexed
            // assignments below stay in range.
            for (i in 0 until firstListSize) {
                chartLists[step + 0].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                chartLists[step + 1].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                chartLists[step + 2].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                chartLists[step + 3].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                chartLists[step + 4].sortedList.add(EquipmentViewModel.NO_SAMPLE)
            }
            val lastListSize = chartLists[step].list.size
            // Timestamps are derived from list 0's time and the index t. If plotView is null, none
            // are added.
            for (t in 0 until lastListSize) {
                parent.fragment.plotView?.let { view ->
                    val date = view.getPointDate(
                        Date(),
                        t,
                        chartLists[step].time,
                        -1,
                        chartLists[step].sortedList.toIntArray(),
                        "yyyy/MM/dd/HH:mm"
                    )
                    chartLists[step + 0].sortedTimelist.add(date)
                }
            }

            val startIndex = 0
            // For d=0 this reads list 0, the same as step. All five lists hold 303 entries after
            // the reshuffle, so the copy is one-to-one.
            val tempSize1 = chartLists[d * 3].list.size
            val lastSize1 = tempSize1 - startIndex
            for (k in 0 until lastSize1) {
                chartLists[step + 0].sortedList[k] = chartLists[step + 0].list[k + startIndex]
                chartLists[step + 1].sortedList[k] = chartLists[step + 1].list[k + startIndex]
                chartLists[step + 2].sortedList[k] = chartLists[step + 2].list[k + startIndex]
                chartLists[step + 3].sortedList[k] = chartLists[step + 3].list[k + startIndex]
                chartLists[step + 4].sortedList[k] = chartLists[step + 4].list[k + startIndex]
            }
        }
    }
}
