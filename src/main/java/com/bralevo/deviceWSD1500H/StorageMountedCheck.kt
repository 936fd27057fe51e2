/*
 * Returns true only when the external storage state equals MEDIA_MOUNTED.
 */
package com.bralevo.deviceWSD1500H

import android.os.Environment

object StorageMountedCheck : Function0<Boolean> {

    override fun invoke(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

}
