/*
 * Callback for the reply to a manual-mode output change; it takes no action on any reply.
 */
package com.bralevo.deviceWSD1500H

internal object ChangeOutputInManualModeLambda : Function2<Boolean, ArrayList<Int>, Unit> {
    override fun invoke(isSuccess: Boolean, validDataList: ArrayList<Int>) {
        if (isSuccess && validDataList.isNotEmpty()) {
        }
    }
}
