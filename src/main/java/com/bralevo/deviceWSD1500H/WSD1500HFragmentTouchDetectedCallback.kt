package com.bralevo.deviceWSD1500H

/**
 * Receives a first-touch flag and the touch x positions; it changes no state.
 */
object WSD1500HFragmentTouchDetectedCallback : ((Boolean, ArrayList<Int>) -> Unit) {

    override fun invoke(firstTouch: Boolean, touchPointXList: ArrayList<Int>) {

        if (firstTouch) {

            val boo = if (touchPointXList.isEmpty()) false else true

        }

    }
}
