package com.bralevo.deviceWSD1500H

import kotlin.jvm.internal.Lambda

class MuteActionCallback(val fragment: WSD1500HFragment) : Lambda<Unit>(2), Function2<Boolean, ArrayList<Int>, Unit> {

    override fun invoke(isOK: Boolean, list: ArrayList<Int>) {

        if (isOK && !list.isEmpty()) {
            // Nothing runs on an empty or failed result, or when the fragment has no activity.
            fragment.activity?.runOnUiThread(MuteActionRunnable(this))
        }
    }

}
