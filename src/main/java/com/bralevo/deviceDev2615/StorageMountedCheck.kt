package com.bralevo.deviceDev2615

import android.os.Environment

/**
 * True only when the external storage is mounted read-write, so the CSV can be written.
 */
object StorageMountedCheck : () -> Boolean {
    override fun invoke(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }
}
