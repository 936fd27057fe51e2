/*
 * Handles the reply to the toolbar's mute pass-through request by showing a success toast from the
 * owner listener's fragment.
 */
package com.bralevo.deviceTD120W

import android.widget.Toast
import com.bralevo.R

class MuteResultCallback constructor(private val owner: ToolBarMenuItemClickListener) : (Boolean,ArrayList<Int>) -> Unit{
    override fun invoke(isSuccess: Boolean ,dataList: ArrayList<Int>) {
        // A failed or empty reply shows nothing to the user.
        if(isSuccess && dataList.isNotEmpty()) {
            // The toast is posted to the UI thread, and it is skipped if the fragment has no
            // activity.
            owner.fragment.activity?.runOnUiThread {
                Toast.makeText(owner.fragment.context, owner.fragment.getString(R.string.muteSucceed), Toast.LENGTH_LONG).show()
            }
        }
    }
}
