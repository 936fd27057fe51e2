/*
 * Sets up and starts loading chart blocks for a configuration export. The Ref boxes give the
 * loader and the result handler the same mutable step counter, retry counter and handler slot. The
 * sort and CSV lambdas share the same chartLists. The handle callback passed in goes to
 * CollectChartListLambda.
 */
package com.bralevo.deviceWSD1500H

import kotlin.jvm.internal.Ref

internal class ConfigurationSettingLambda(
    val fragment: WSD1500HFragment,
    val title: String
) : Function1<() -> Unit, Unit> {

    override fun invoke(handle: () -> Unit) {
        // Shared counter that starts at 3 and is handed to the result handler.
        val exportChartRefreshing       = Ref.IntRef(); exportChartRefreshing.element = 3
        val chartLists                  = ArrayList<ConfigurationChartList>()
        // The loader receives this box rather than a handler, so later assignments to element go
        // to the same box the loader holds.
        val exportHandleChartList        = Ref.ObjectRef<Function2<Boolean, ArrayList<Int>, Unit>>()
        exportHandleChartList.element    = ExportHandleChartList
        val chartProcess                = Ref.IntRef(); chartProcess.element = 0
        val sortList                    = SortChartListsLambda(this, chartLists)
        val generateCsv                 = GenerateCsvLambda(this, chartLists)
        val getAllChartList             = AllChartListLoader(fragment, chartProcess, exportHandleChartList)

        // the real result handler needs the loader, so it replaces the placeholder afterwards
        exportHandleChartList.element = CollectChartListLambda(
            this,
            chartLists,
            chartProcess,
            getAllChartList,
            handle,
            sortList,
            generateCsv,
            exportChartRefreshing
        )
        chartProcess.element = 0
        getAllChartList()
    }
}
