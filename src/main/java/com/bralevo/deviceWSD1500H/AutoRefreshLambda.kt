/*
 * Handles the reply to an auto-refresh poll. On a successful, non-empty reply it marks the
 * device's communication as successful. When the second value is 1, it passes the data to the view
 * model for thumbnail parsing. It then redraws the summary on the UI thread.
 */
package com.bralevo.deviceWSD1500H

import com.bralevo.database.DeviceEntity

internal class AutoRefreshLambda(
    private val entity: DeviceEntity,
    private val fragment: WSD1500HFragment
) : Function2<Boolean, ArrayList<Int>, Unit> {
    override fun invoke(isSuccess: Boolean, validDataList: ArrayList<Int>) {
        if (isSuccess && validDataList.isNotEmpty()) {
            entity.deviceInfo.communicationSuccess()
            val classCode = validDataList[1]
            if (classCode == 1)
                fragment.mViewModel.parseThumbnailFromValidDataList(
                    entity.deviceInfo.no, validDataList
                )
            // If the fragment has no activity, the summary is not redrawn.
            fragment.activity?.runOnUiThread {
                fragment.renewSummaryUI()
            }
        }
    }
}
