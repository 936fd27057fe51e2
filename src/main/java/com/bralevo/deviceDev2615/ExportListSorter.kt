package com.bralevo.deviceDev2615

import java.util.ArrayList
import java.util.Date

/**
 * Puts each series' three periods end to end, oldest first, and labels the pit points with their
 * times from the plot view.
 */
class ExportListSorter(
    private val owner: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>
) : () -> Unit {
    override fun invoke() {
        // Block n holds series n % 4 of period n / 4, period 0 being the newest.
        for (series in 0..3) {
            for (period in 2 downTo 0) {
                chartLists[series].sortedList.addAll(chartLists[period * 4 + series].list)
            }
        }
        // With no plot view no label is added, and the saver finds no times.
        val pit = chartLists[0].sortedList.toIntArray()
        owner.fragment.plotView?.let { view ->
            for (index in pit.indices) {
                chartLists[0].sortedTimelist.add(
                    view.getPointDate(Date(), index, chartLists[0].time, view.chartUnit, pit, "yyyy/MM/dd/HH:mm")
                )
            }
        }
    }
}
