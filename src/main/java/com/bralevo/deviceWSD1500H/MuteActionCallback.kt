/*
 * Posts MuteActionRunnable to the UI thread only after a successful, non-empty response; otherwise
 * it does nothing.
 */
package com.bralevo.deviceWSD1500H


class MuteActionCallback(val fragment: WSD1500HFragment) : Function2<Boolean, ArrayList<Int>, Unit> {

    override fun invoke(isOK: Boolean, list: ArrayList<Int>) {

        if (isOK && !list.isEmpty()) {
            fragment.activity?.runOnUiThread(MuteActionRunnable(this))
        }
    }

}
