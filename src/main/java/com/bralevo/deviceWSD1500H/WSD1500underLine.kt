/*
 * Draws a dashed line across the vertical middle of the view, rebuilding its paint and path on
 * each draw so they follow the current width and height.
 */
package com.bralevo.deviceWSD1500H

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class WSD1500underLine(context: Context, attrs: AttributeSet?) :
    View(context, attrs) {
    private val linePaint = Paint()
    private val path = Path()
    private val density = Resources.getSystem().displayMetrics.density

    public override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {
            drawLine(this)
        }

    }

    private fun drawLine(canvas: Canvas) {
        // Path and paint are reused fields, so both are reset first; without the path reset every
        // redraw would add another segment to the same path.
        path.reset()
        linePaint.apply {
            reset()
            style = Paint.Style.STROKE
            strokeWidth = width.toFloat()
            setARGB(255, 211, 25, 0)
            // The dash pattern is 6 units drawn then 3 units of gap, scaled by the system density
            // and started 1 px into the pattern; at density 2 that gives 12 px on and 6 px off.
            pathEffect = DashPathEffect(floatArrayOf(6 * density, 3 * density), 1F)
        }
        path.apply {
            moveTo(0F, (height / 2).toFloat())
            lineTo(width.toFloat(), (height / 2).toFloat())
        }
        canvas.drawPath(path, linePaint)
    }

}
