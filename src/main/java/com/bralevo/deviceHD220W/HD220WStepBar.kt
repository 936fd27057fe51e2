/*
 * Draws a horizontal progress bar split into eight segments, each as wide as its share of the
 * summed stepSetTime. onDraw paints a grey background, then a green fill up to the elapsed time,
 * then white dividers placed by columnXPoint. Callers set step, currentTime, stepSetTime and
 * progStatus before the view is drawn.
 */
package com.bralevo.deviceHD220W

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View

class HD220WStepBar(context: Context, attr: AttributeSet?) : View(context, attr) {
    private val linePaint = Paint()
    private val bounds = Rect()
    private val path = Path()
    var progStatus = 0.0
    private val density = Resources.getSystem().displayMetrics.density
    var stepSetTime = DoubleArray(8) { 10.0 }
    var step = 1         // 1 ~ 8, 9 means program end
    var currentTime = 20.0      // 단위 min
    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            linePaint.reset()
            linePaint.style = Paint.Style.FILL
            linePaint.setARGB(255, 231, 231, 231)
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), linePaint)

            val totalSetTime = stepSetTime.sum()
            // A progStatus of 259.0 forces step 9, the end state.
            var currentStep = (if (progStatus == 259.0) 9 else step)
            // Step 9 or higher counts seven finished steps; any other step counts step minus one,
            // so step 3 sums steps 1 and 2.
            if(currentStep > 8) currentStep = 7
            else currentStep--
            var prevSetTime = 0.0
            for (index in 0 until currentStep) {
                prevSetTime += stepSetTime[index]
            }
            // With the defaults, step 1 and currentTime 20 give a fill of 20 of 80, a quarter of
            // the width.
            val fillTime = prevSetTime + currentTime
            val fillWidth = width * fillTime / totalSetTime
            linePaint.setARGB(255, 96, 189, 144)
            canvas.drawRect(0f, 0f, fillWidth.toFloat(), height.toFloat(), linePaint)

            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = 3 * density
            linePaint.setARGB(255, 255, 255, 255)
            for (index in 1..7) {
                canvas.drawLine(columnXPoint(index), 0f, columnXPoint(index), height.toFloat(),
                    linePaint)
            }
        }
    }

    /**
     * Returns the divider's x as the time share of steps 1 through index times width; index 2 with
     * defaults gives 20/80 of width.
     */
    private fun columnXPoint(index : Int): Float {
        var frontStepTime = 0.0f
        var totalStepTime = 0.0f
        for (step in 1..8) {
            totalStepTime += stepSetTime[step - 1].toFloat()
            // Divider n sits after the first n steps, between step n and step n+1.
            if(step <= index) frontStepTime += stepSetTime[step - 1].toFloat()
       }
        val progress = frontStepTime/totalStepTime
        return progress * width
    }
}
