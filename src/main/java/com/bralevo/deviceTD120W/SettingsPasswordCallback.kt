/*
 * Callback given to the settings password prompt; when invoked it casts the host activity to
 * MainActivity and opens the settings fragment.
 */
package com.bralevo.deviceTD120W

import com.bralevo.MainActivity
import com.bralevo.Enum.FragmentList

class SettingsPasswordCallback constructor(private val owner: ToolBarMenuItemClickListener) : () -> Unit {
    override fun invoke() {
        (owner.fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
    }
}
