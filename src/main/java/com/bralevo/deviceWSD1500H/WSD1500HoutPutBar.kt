/*
 * A custom view that draws an output level as 20 rounded segments. Segments up to the level are
 * red and the rest are pale. When mode is 0 and openLid is not 1, it adds a green triangle marker
 * under the bar, and dragging sideways sets outPut in the range 0..100. Every touch event ends in
 * performClick, which invalidates the view, so drags redraw at once. Assigning outPut, openLid or
 * mode from outside does not redraw by itself.
 */
package com.bralevo.deviceWSD1500H

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.util.Log
import android.view.MotionEvent
import android.view.View

class WSD1500HoutPutBar(context: Context, attrs: AttributeSet) : View(context, attrs) {
    private val linePaint = Paint()
    private val path = Path()
    /**
     * Uses the system display density to turn dp sizes into pixels.
     */
    private val density = Resources.getSystem().displayMetrics.density
    var outPut = 50
    var openLid = 2
     var mode = 0

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        val left: Float = 4 * density
        // 20 segments, each taking 0.618 of its slot
        val gridWidth = ((width.toFloat() - 2 * left) / 19.618f) * 0.618f

        for (i in 0..19) {

            // Each slot is the inner width divided by 19.618. For width 1000 and density 1, left
            // is 4, a slot is about 50.57 and a segment about 31.25. Segment 19 then spans 964.75
            // to 996, which ends exactly at width minus left.
            val x: Float = left + ((width - (2 * left)) / 19.618f) * i

            path.reset()
            linePaint.reset()
            path.addRoundRect(
                x,
                height * 0.3f,
                x + gridWidth,
                height * 0.7f,
                10f,
                10f,
                Path.Direction.CCW
            )

            // outPut / 5 is integer division. At 50, segments 0 to 10 are lit, and at 100 all 20
            // are lit. At 4 only segment 0 is lit, while 0 lights none because of the second test.
            if (i <= outPut / 5 && outPut != 0) {
                linePaint.setARGB(255, 211, 25, 0)
            } else {
                linePaint.setARGB(255, 199, 221, 208)
            }

            canvas?.drawPath(path, linePaint)
        }

        if (mode == 0){
            if (openLid != 1) {

                path.reset()
                linePaint.reset()

                // The marker x is proportional to outPut across the inner width, so 50 on width
                // 1000 gives 500.
                val moveToX = left + (width - (2 * left)) * outPut / 100.0f
                val moveToY = height * 0.7f + density * 2

                path.moveTo(moveToX, moveToY)
                // Forms a filled triangle with its tip 2dp below the bar, and a base 2*left lower
                // and 2*left wide.
                path.lineTo(moveToX + left, moveToY + 2 * left)
                path.lineTo(moveToX - left, moveToY + 2 * left)

                linePaint.setARGB(255, 0, 193, 0)

                canvas?.drawPath(path, linePaint)

            }
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        when (event?.action) {
            MotionEvent.ACTION_MOVE -> {
                // Uses the same condition as the marker, so dragging only works while the marker
                // is shown.
                if (mode == 0 && openLid != 1){
                    // map touch x to an output of 0..100
                    val touchPointX = event.x * 100 / width
                    outPut = when {
                        (touchPointX > 100) -> {
                            100
                        }
                        (touchPointX < 0) -> {
                            0
                        }
                        else -> {
                            // The value is truncated, so 99.9 becomes 99. Touches beyond either
                            // edge are clamped to 100 or 0 above.
                            touchPointX.toInt()
                        }
                    }


                    Log.i("syl2615touch", "touchPointX: ${event.x}, output: $outPut")
                }

            }
            MotionEvent.ACTION_CANCEL -> {

            }
            MotionEvent.ACTION_UP -> {

                Log.i("syl2615touch", "superView:${parent.parent.parent}")

            }
        }

        // Runs on every event, including each move, which triggers a redraw. Returning true keeps
        // the rest of the gesture coming to this view.
        performClick()
        return true
    }

    override fun performClick(): Boolean {
        // Invalidating before super schedules the redraw even when no click listener is set.
        invalidate()
        return super.performClick()
    }


}
