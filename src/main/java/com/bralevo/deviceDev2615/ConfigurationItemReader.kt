package com.bralevo.deviceDev2615

import android.widget.Toast

import java.util.ArrayList

import kotlin.jvm.internal.Ref

/**
 * Collects the twelve export blocks one at a time (block n: series n % 4 of period n / 4), then
 * ends the wait, sorts and writes the CSV. Failures retry the same block from the shared budget.
 */
class ConfigurationItemReader(
    private val owner: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>,
    private val chartProcess: Ref.IntRef,
    private val requestTimer: ConfigurationItemChecker,
    private val handle: errCounterHandle,
    private val updateManager: ConfigurationItemLoader,
    private val updateSaver: ConfigurationItemSaver,
    private val queueMax: Ref.IntRef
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
                requestTimer()
            } else {
                handle()
                updateManager()
                updateSaver()
            }
        } else {
            if (queueMax.element > 0) {
                queueMax.element--
                requestTimer()
            } else {
                handle()
                owner.fragment.activity?.runOnUiThread {
                    Toast.makeText(owner.fragment.activity, "Export data failed, please try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
}
