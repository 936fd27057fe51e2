/*
 * Handles the toolbar's menu clicks for a WSD1500HFragment. Mute is passed straight to the
 * fragment. The system config, control setting and cooking profile items first hand the fragment a
 * label string through configurationSettingModel and then open the SETTINGS screen. When the
 * device's customA equals 1, opening SETTINGS goes through the activity's password check.
 * Preferences opens its own screen without that check, and renew asks the fragment to resend chart
 * data and marks the refresh as manual.
 */
package com.bralevo.deviceWSD1500H

import android.view.MenuItem
import android.widget.Toast
import com.bralevo.Enum.FragmentList
import com.bralevo.MainActivity
import com.bralevo.R

//menu click action
class WSD1500HFragmentMenuItemListener(val fragment: WSD1500HFragment) : androidx.appcompat.widget.Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item : MenuItem) : Boolean {

        when(item.itemId) {

            R.id.menuItem_mute -> {

                fragment.muteAction()

            }

            R.id.menuItem_system_config -> {

                // The three settings items run the same steps and differ only in this label.
                var modelStr = fragment.getString(R.string.syl2615_system_config)

                // The label is handed to the fragment before navigation starts, so it is already
                // set when the settings screen is requested.
                fragment.configurationSettingModel(modelStr)

                // A null customA counts as 0, which skips the password path.
                var customA = fragment.deviceEntity.deviceInfo.customA ?: 0

                // Only exactly 1 routes through actionPasswordRequired, which receives the
                // navigation as its callback. Every other value opens SETTINGS directly.
                if (customA == 1) {

                    (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity) {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }

                } else {

                    (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)

                }

            }


            R.id.menuItem_control_setting -> {

                var modelStr = fragment.getString(R.string.syl2615_control_setting)

                fragment.configurationSettingModel(modelStr)

                var customA = fragment.deviceEntity.deviceInfo.customA ?: 0

                if (customA == 1) {

                    (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity) {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }

                } else {

                    (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)

                }
            }

            R.id.menuItem_cooking_profile -> {

                var modelStr = fragment.getString(R.string.syl2615_cooking_profile)

                fragment.configurationSettingModel(modelStr)

                var customA = fragment.deviceEntity.deviceInfo.customA ?: 0

                if (customA == 1) {

                    (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity) {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }

                } else {

                    (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)

                }
            }

            // Preferences has no customA check and always goes straight to the PREFERENCES screen.
            R.id.menuItem_preferences -> {

                var modelStr = fragment.getString(R.string.syl2615_preferences)

                fragment.configurationSettingModel(modelStr)

                (fragment.activity as MainActivity).showFragment(FragmentList.PREFERENCES)
            }

            R.id.menuItem_renew -> {

                Toast.makeText(fragment.context, "Refreshing...", Toast.LENGTH_SHORT).show()

                fragment.actionSendChartRenew()

                // The flag is set right after the renew request is sent.
                fragment.manualRefreshing = true

            }

            else -> {
                Toast.makeText(fragment.context, "invalid click", Toast.LENGTH_LONG).show()
            }
        }

        // Returns true for every item, unrecognised ones included, so each click counts as
        // consumed.
        return true
    }
}
