package com.bralevo.deviceWSD1500H

import kotlin.jvm.internal.Lambda

object ChartDataExportHandleCharList : Lambda<Unit>(2), Function2<Boolean, ArrayList<Int>, Unit> {
    /**
     * Ignores both arguments, so results passed here are dropped.
     */
    override fun invoke(p1: Boolean, p2: ArrayList<Int>) {
    }
}
