/*
 * Handles a mute reply: only a successful, non-empty reply posts MuteActionRunnable to the UI
 * thread.
 */
package com.bralevo.deviceDev2615

import java.util.ArrayList

class MuteActionHandler (
    val fragment: Dev2615Fragment

) :(Boolean, ArrayList<Int>) -> Unit{
    override fun invoke(boolean :Boolean, dataList:ArrayList<Int>){

        if(boolean && dataList.isNotEmpty()){


            fragment.activity?.runOnUiThread(MuteActionRunnable(this))
        }
    }

}
