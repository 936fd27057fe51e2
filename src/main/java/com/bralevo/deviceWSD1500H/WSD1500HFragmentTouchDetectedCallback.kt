package com.bralevo.deviceWSD1500H

/**
 * Receives the reply to the lid request that touchDetectedView sends; it changes no state.
 */
object WSD1500HFragmentTouchDetectedCallback : ((Boolean, ArrayList<Int>) -> Unit) {

    override fun invoke(isSuccess: Boolean, validDataList: ArrayList<Int>) {

        if (isSuccess) {

            val boo = if (validDataList.isEmpty()) false else true

        }

    }
}
