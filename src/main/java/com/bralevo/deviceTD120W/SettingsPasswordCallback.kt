package com.bralevo.deviceTD120W

import com.bralevo.MainActivity
import com.bralevo.Enum.FragmentList

class SettingsPasswordCallback constructor(private val fragment: ToolBarMenuItemClickListener) : () -> Unit {
    /**
     * Handed to the password prompt; this cast throws if the host is not MainActivity.
     */
    override fun invoke() {
        (fragment.fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
    }
}
