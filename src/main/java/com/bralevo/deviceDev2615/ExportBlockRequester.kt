/*
 * Sends one export request for the block counted by chartProcess, addressed to the device selected
 * now.
 */
package com.bralevo.deviceDev2615

import com.bralevo.Enum.RequestCommand
import com.bralevo.MainActivity
import com.bralevo.Model.RequestParam

import kotlin.jvm.internal.Ref

/**
 * Requests export block chartProcess (command 54 + block); the reply goes to the collector held in
 * the shared slot.
 */
class ExportBlockRequester(
    private val owner: ConfigurationSettingLambda,
    private val chartProcess: Ref.IntRef,
    private val exportHandleChartList: Ref.ObjectRef<ExportHandle>
) : () -> Unit {
    override fun invoke() {
        val fragment = owner.fragment
        val reqARG = RequestParam()
        reqARG.deviceInfo = fragment.mViewModel.deviceArrayList[fragment.mViewModel.primeDeviceNo].deviceInfo
        // Block 0 is command 54 and block 11 is command 65. A retry sends the same command again,
        // because the counter only moves on success.
        reqARG.list = arrayListOf(187, 54 + chartProcess.element, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
        // The slot is read at send time, so the collector assigned after construction receives the
        // reply.
        reqARG.handlePassThrough = exportHandleChartList.element
        (fragment.activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, reqARG)
    }
}
