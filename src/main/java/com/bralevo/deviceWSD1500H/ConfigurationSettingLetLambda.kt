package com.bralevo.deviceWSD1500H

import kotlin.jvm.internal.Ref

// The export's helpers are named here as their callers name them.
internal typealias ConfigurationSettingModelLambda = ConfigurationSettingLetLambda
typealias ChartList = ConfigurationChartList
typealias MemoryCardCheck = StorageMountedCheck
internal typealias ConfigurationChartDataCollector = CollectChartListLambda
internal typealias ConfigurationChartListHandler1 = SortChartListsLambda
internal typealias ConfigurationChartListHandler2 = GenerateCsvLambda

/**
 * Runs one chart load sequence for the given callback, sharing counters and the result list across
 * the chained loader and collector objects.
 */
internal class ConfigurationSettingLetLambda(
    val fragment: WSD1500HFragment,
    val title: String
) : Function1<() -> Unit, Unit> {

    override fun invoke(handle: () -> Unit) {
        // Retry budget. Each failed or empty result uses one retry, shared by the whole sequence
        // rather than counted per chunk.
        val exportChartRefreshing       = Ref.IntRef(); exportChartRefreshing.element = 3
        val chartLists                  = ArrayList<ConfigurationChartList>()
        val exportHandleCharList        = Ref.ObjectRef<Function2<Boolean, ArrayList<Int>, Unit>>()
        // No-op placeholder, because the loader must capture the ref before the collector that
        // needs the loader exists.
        exportHandleCharList.element    = ExportHandleCharList
        val chartProcess                = Ref.IntRef(); chartProcess.element = 0
        val chartListHandler1           = ConfigurationChartListHandler1(this, chartLists)
        val isStorageMounted            = StorageMountedCheck
        val chartListHandler2           = ConfigurationChartListHandler2(this, chartLists)
        val getAllChartList             = ConfigurationAllChartListLoader(fragment, chartProcess, exportHandleCharList)

        // the real result handler needs the loader, so it replaces the placeholder afterwards
        exportHandleCharList.element = ConfigurationChartDataCollector(
            this,
            chartLists,
            chartProcess,
            getAllChartList,
            handle,
            chartListHandler1,
            chartListHandler2,
            exportChartRefreshing
        )
        // Chunk counter starts at zero so the collector fills chartLists in arrival order.
        chartProcess.element = 0
        getAllChartList()
    }
}
