package com.bralevo.deviceDev2615

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/**
 * Lid detection mark: a filled circle in the colour of openLid with a short label. openLid 0 is
 * closed, 1 open (the screen sends the lid frame on a tap), 2 resumed, and 3 anything else. The
 * screen sets openLid and calls invalidate(); taps reach its OnClickListener.
 */
class Dev2615openLidView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    constructor(context: Context) : this(context, null)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val density = Resources.getSystem().displayMetrics.density
    var openLid = 0

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val (color, label) = when (openLid) {
            0 -> Pair(Color.argb(255, 17, 192, 126), "Closed")
            1 -> Pair(Color.argb(255, 211, 25, 0), "Open")
            2 -> Pair(Color.argb(255, 67, 157, 214), "Resume")
            else -> Pair(Color.LTGRAY, "N.A.")
        }
        paint.textSize = 10 * density
        val radius = minOf(width / 2f, height / 2f - paint.textSize).coerceAtLeast(0f)
        paint.color = color
        canvas.drawCircle(width / 2f, radius, radius, paint)
        paint.textAlign = Paint.Align.CENTER
        canvas.drawText(label, width / 2f, 2 * radius + paint.textSize, paint)
    }
}
