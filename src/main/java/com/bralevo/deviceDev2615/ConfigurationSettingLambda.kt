package com.bralevo.deviceDev2615

import java.util.ArrayList

import kotlin.jvm.internal.Ref

typealias ExportHandle = (isSuccess: Boolean, dataList: ArrayList<Int>) -> Unit
typealias ExportEndHandle = () -> Unit

class ConfigurationSettingLambda(val fragment: Dev2615Fragment, private val title: String) :
    (ExportEndHandle) -> Unit {
    override fun invoke(handle: ExportEndHandle) {




        val exportRetries = Ref.IntRef()
        exportRetries.element = 3
        val chartLists = ArrayList<ConfigurationChartList>()
        // Shared by reference so the requester sees the collector assigned below
        val exportHandleChartList = Ref.ObjectRef<ExportHandle>()
        // The no-op fills the slot until the collector exists, because the collector is built
        // from the requester that reads this slot.
        exportHandleChartList.element = ConfigurationExportHandleChartList
        val chartProcess = Ref.IntRef()
        chartProcess.element = 0

        val sortLists = ExportListSorter(this, chartLists)

        val saveCsv = ExportCsvSaver(this, chartLists)

        val requestBlock = ExportBlockRequester(this, chartProcess, exportHandleChartList)

        // From here on, the requester reaches this collector through the shared ref.
        exportHandleChartList.element = ExportBlockCollector(this, chartLists,
            chartProcess, requestBlock, handle,
            sortLists, saveCsv, exportRetries)


        // The count restarts at zero just before the first request.
        chartProcess.element = 0
        requestBlock()



    }

}
