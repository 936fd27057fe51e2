package com.bralevo.deviceWSD1500H

import com.bralevo.Enum.RequestCommand
import com.bralevo.MainActivity
import com.bralevo.Model.RequestParam
import com.bralevo.database.DeviceEntity
import kotlin.jvm.internal.Ref

/**
 * Requests chart block chartProcess (in the current chart mode) and hands the reply to whatever
 * handler the ref holds by then.
 */
class AllChartListLoader(
    private val fragment: WSD1500HFragment,
    private val chartProcess: Ref.IntRef,
    private val exportHandleChartList: Ref.ObjectRef<(Boolean, ArrayList<Int>) -> Unit>
) : () -> Unit {

    override fun invoke() {
        val currentDevice: DeviceEntity = fragment.mViewModel.deviceArrayList[fragment.mViewModel.primeDeviceNo]
        // Block numbers are chart mode * 20 + index, high byte first at positions 4 and 5.
        val sentFormat = currentDevice.deviceInfo.parameters[3].toInt() * 20 + chartProcess.element

        val param = RequestParam()
        param.deviceInfo = currentDevice.deviceInfo

        val pswdByte13 = fragment.deviceEntity.deviceInfo.devicePassword.toInt() % 256
        val pswdByte12 = fragment.deviceEntity.deviceInfo.devicePassword.toInt() / 256

        param.list = arrayListOf(187, 4, 0, 0, sentFormat / 256, sentFormat % 256, 0, 0, pswdByte12, pswdByte13, 68, 68)
        param.handlePassThrough = exportHandleChartList.element

        (fragment.activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)
    }
}
