/*
 * Routes toolbar menu clicks for the device fragment. The three settings items each pass their own
 * title to configurationSettingModel before opening the settings screen, and preferences does the
 * same before opening its own screen. Renew marks the refresh as manual, shows a toast and
 * requests new chart data. Mute forwards to muteAction, and any other item only shows a toast.
 */
package com.bralevo.deviceDev2615

import android.view.MenuItem
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.bralevo.Enum.FragmentList
import com.bralevo.MainActivity
import com.bralevo.R

class ToolBarMenuListener(
        private val fragment: Dev2615Fragment
) : Toolbar.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {

        when (item.itemId) {

            R.id.menuItem_control_setting -> {

                val title = fragment.getString(R.string.syl2615_control_setting)
                fragment.configurationSettingModel(title)

                // When customA is 1, settings are shown from the callback handed to
                // actionPasswordRequired instead of directly; any other value opens them at once.
                when (fragment.deviceEntity.deviceInfo.customA) {
                    1 -> {    // password required.
                        (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity, {
                            (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                        })

                    }

                    else -> {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }
                }
            }

            R.id.menuItem_cooking_profile -> {
                val title = fragment.getString(R.string.syl2615_cooking_profile)
                fragment.configurationSettingModel(title)

                // Same customA check and password rule as the control setting item.
                when (fragment.deviceEntity.deviceInfo.customA) {
                    1 -> {    // password required.
                        (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity, {
                            (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                        })

                    }

                    else -> {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }
                }
            }

            R.id.menuItem_system_config -> {

                val title = fragment.getString(R.string.syl2615_system_config)
                fragment.configurationSettingModel(title)
                // Same customA check and password rule as the control setting item.
                when (fragment.deviceEntity.deviceInfo.customA) {
                    1 -> {    // password required.
                        (fragment.activity as MainActivity).actionPasswordRequired(null, fragment.deviceEntity, {
                            (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                        })

                    }

                    else -> {
                        (fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
                    }
                }
            }

            R.id.menuItem_renew -> {
                // Must be set before the request: the chart reply handler reads this flag to
                // decide whether to post its finished or cancelled runnable to the UI thread.
                fragment.manualRefreshing = true
                Toast.makeText(fragment.context, "Refreshing...", Toast.LENGTH_SHORT).show()
                fragment.actionSendChartRenew()
            }

            R.id.menuItem_mute -> {
                // 发送静音数据
                fragment.muteAction()
            }


            R.id.menuItem_preferences -> {
                val title = fragment.getString(R.string.syl2615_preferences)
                fragment.configurationSettingModel(title)
                (fragment.activity as MainActivity).showFragment(FragmentList.PREFERENCES)

            }

            else -> {
                Toast.makeText(fragment.context, "invalid click", Toast.LENGTH_LONG).show()
            }
        }

        // Every item, including unknown ones, is reported as handled.
        return true
    }
}
