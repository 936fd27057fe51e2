/*
 * Switches the host MainActivity to the settings fragment. The cast throws if the activity is
 * missing or of another type.
 */
package com.bralevo.deviceWSD1500H

import com.bralevo.Enum.FragmentList
import com.bralevo.MainActivity

class SetToolBarSettingsAction3(private val owner: WSD1500HFragmentMenuItemListener)
    : Function0<Unit> {
    override fun invoke() {
        (owner.fragment.activity as MainActivity).showFragment(FragmentList.SETTINGS)
    }
}
