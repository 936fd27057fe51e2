/*
 * Draws one dashed red horizontal line through the view's vertical centre, in the same colour and
 * 6-by-3 dash pattern as series 1 of the plot. The stroke is as thick as the view is wide, so the
 * dashes fill the view's height whenever it is no taller than wide.
 */
package com.bralevo.deviceDev2615

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

class Dev2615underLine(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val linePaint = Paint()
    /**
     * Logical display density, unlike the plot's dpi-based factor, so the dash lengths can differ
     * between the two views.
     */
    private val density = Resources.getSystem().displayMetrics.density
    private val path = Path()

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {
           drawLine(canvas)
        }
    }

    private fun drawLine(canvas: Canvas) {
        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = this.width.toFloat() //height of line
        linePaint.setARGB(255, 211, 25, 0)
        linePaint.pathEffect = DashPathEffect(floatArrayOf(6.0f *density, 3.0f* density), 1f) // dash and gap lengths
        path.moveTo(0f, (this.height/2).toFloat())
        path.lineTo(this.width.toFloat(), (this.height/2).toFloat())
        canvas.drawPath(path, linePaint)
    }
}
