/*
 * Routes toolbar menu clicks on the TD120W fragment to its actions: refreshing the chart, sending
 * a mute command, opening preferences, or opening settings. Mute is queued as a pass-through
 * network request, and MuteResultCallback reports its reply. Settings are guarded by a password
 * prompt when the device's customA flag is set. Each route uses the fragment held in the fragment
 * field.
 */
package com.bralevo.deviceTD120W

import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import com.bralevo.Enum.FragmentList
import com.bralevo.Enum.RequestCommand
import com.bralevo.MainActivity
import com.bralevo.Model.RequestParam
import com.bralevo.R

class ToolBarMenuItemClickListener constructor(val fragment: TD120WFragment) : Toolbar.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem): Boolean {
        when(item.itemId){
            R.id.menuItem_renew -> {
                fragment.actionSendChartRenew()
                // The flag is set after the renew request is issued and marks this refresh as
                // user-triggered.
                fragment.manualRefreshing = true
                Toast.makeText(fragment.context, fragment.getString(R.string.refreshSucceed), Toast.LENGTH_LONG).show()
            }
            R.id.menuItem_mute -> {

                val requestParam = RequestParam()
                requestParam.deviceInfo = fragment.mViewModel.deviceArrayList[fragment.mViewModel.primeDeviceNo].deviceInfo
                // The twelve values are sent unchanged as the pass-through payload.
                requestParam.list = arrayListOf(0xBB,0x21,0,0,0,0,0,0,0,0,0x44,0x44)
                requestParam.handlePassThrough = MuteResultCallback(this)
                (fragment.activity as? MainActivity)?.
                    networkRequestQueue(RequestCommand.PASS_THROUGH,requestParam)
            }
            R.id.menuItem_preferences -> {
                // The setting model gets the preferences title before the fragment is shown.
                fragment.configurationSettingModel(fragment.getString(R.string.td120w_preferences))
                (fragment.activity as MainActivity).showFragment(FragmentList.PREFERENCES)
            }
            R.id.menuItem_setting -> {
                fragment.configurationSettingModel(fragment.getString(R.string.td120w_setting))
                // A password is required only when customA equals 1. A null value or any other
                // number opens settings directly.
                if (fragment.deviceEntity.deviceInfo.customA != null && fragment.deviceEntity.deviceInfo.customA == 1){
                    (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity, SettingsPasswordCallback(this))
                }else{
                    (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                }
            }
            else ->{
                Toast.makeText(fragment.context, "invalid click", Toast.LENGTH_LONG).show()
            }
        }
        // Returning true consumes every click, including unknown ids.
        return true
    }
}
