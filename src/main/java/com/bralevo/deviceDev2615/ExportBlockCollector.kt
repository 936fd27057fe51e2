package com.bralevo.deviceDev2615

import android.widget.Toast

import java.util.ArrayList

import kotlin.jvm.internal.Ref

/**
 * Collects the twelve export blocks one at a time (block n: series n % 4 of period n / 4), then
 * ends the wait, sorts and writes the CSV. Failures retry the same block from the shared budget.
 */
class ExportBlockCollector(
    private val owner: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>,
    private val chartProcess: Ref.IntRef,
    private val requestBlock: ExportBlockRequester,
    private val handle: ExportEndHandle,
    private val sortLists: ExportListSorter,
    private val saveCsv: ExportCsvSaver,
    private val exportRetries: Ref.IntRef
) : (Boolean, ArrayList<Int>) -> Unit {
    override fun invoke(isSuccess: Boolean, dataList: ArrayList<Int>) {
        if (isSuccess && dataList.isNotEmpty()) {
            val viewModel = owner.fragment.mViewModel
            val chartList = ConfigurationChartList()
            chartList.list = viewModel.setChartArray200Compress(dataList)
            // high byte first, read from the block's payload
            chartList.time = viewModel.aryRecover[254] * 256 + viewModel.aryRecover[255]
            chartLists.add(chartList)
            chartProcess.element++
            if (chartProcess.element < 12) {
                requestBlock()
            } else {
                handle()
                sortLists()
                saveCsv()
            }
        } else {
            if (exportRetries.element > 0) {
                exportRetries.element--
                requestBlock()
            } else {
                handle()
                owner.fragment.activity?.runOnUiThread {
                    Toast.makeText(owner.fragment.activity, "Export data failed, please try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
