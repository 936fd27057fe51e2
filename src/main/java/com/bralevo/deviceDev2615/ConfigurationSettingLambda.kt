package com.bralevo.deviceDev2615

import java.util.ArrayList

import kotlin.jvm.internal.Ref

typealias ExportHandle = (boolean :Boolean, dataList:ArrayList<Int>) -> Unit
typealias errCounterHandle = () -> Unit

class ConfigurationSettingLambda(val fragment: Dev2615Fragment, private val title: String) :
    (errCounterHandle) -> Unit {
    override fun invoke(handle: errCounterHandle) {




        val queueMax = Ref.IntRef()
        queueMax.element = 3
        val chartLists = ArrayList<ConfigurationChartList>()
        // Shared by reference so the checker sees the reader assigned below
        val exportHandleChartList = Ref.ObjectRef<ExportHandle>()
        // The no-op fills the slot until the reader exists, because the reader is built from the
        // checker that reads this slot.
        exportHandleChartList.element = ConfigurationExportHandleChartList
        val chartProcess = Ref.IntRef()
        chartProcess.element = 0

        val updateManager = ConfigurationItemLoader(this, chartLists)

        val updateFinisher = ConfigurationFinisher

        val updateSaver = ConfigurationItemSaver(this, chartLists)

        val requestTimer = ConfigurationItemChecker(this, chartProcess, exportHandleChartList)

        // From here on, the checker reaches this reader through the shared ref.
        exportHandleChartList.element = ConfigurationItemReader(this, chartLists,
            chartProcess, requestTimer, handle,
            updateManager, updateSaver, queueMax)


        // The count restarts at zero just before the first request.
        chartProcess.element = 0
        requestTimer()



    }

}
