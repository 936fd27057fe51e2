/*
 * Draws a chart of up to four integer series, each sample mapped to one column, with a grid, axis
 * labels, a legend and a touch cursor with a popup. onDraw recomputes the layout from the view
 * size on every pass and shifts the canvas to the frame's top-left corner. It then draws the grid,
 * picks the vertical scale and zero line, and draws the labels, series, legend and cursor in that
 * order. The Paint, Path and Rect fields are shared, and each drawing method resets them before
 * use. A sample equal to invalidValue breaks a series line and shows as "N.A." in the popup.
 */
package com.bralevo.deviceHD220W

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.MotionEvent
import android.view.View
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class HD220WPlotView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Pixel layout values, recomputed at the start of every onDraw (offsetGridWidth in drawFrame),
     * so they stay zero until the first draw.
     */
    private var canvasWidth      = 0f
    private var canvasHeight     = 0f
    private var topMargin        = 0f
    private var bottomMargin     = 0f
    private var leftMargin       = 0f
    private var rightMargin      = 0f
    private var frameWidth       = 0f
    private var frameHeight      = 0f
    private var offsetGridWidth  = 0f
    /**
     * 0 selects the ℃ unit string; any other value selects ℉.
     */
    var      temperatureUnit     = 0
    /**
     * Each unit moves the reference time in getPointDate back by two seconds.
     */
    var      fromLastTime        = 0
    /**
     * Chooses the time step and date pattern in getPointDate: 0 to 4 step forward, 100 to 104 use
     * the same steps backward, and any other value steps by 1 second with HH:mm.
     */
    var      chartUnit           = 0
    /**
     * Number of frame-height quarters below the zero line, counted from the bottom: 0 puts zero at
     * the bottom edge and 4 puts it at the top; set by findOutMaxValue.
     */
    private var originLine       = 0
    private var linePaint        = Paint()
    private var bounds           = Rect()
    private var labelSize        = 0f
    /**
     * Scale factor of the display's horizontal dpi over 160; every size and offset in this view is
     * multiplied by it.
     */
    private var density          = Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
    private var path             = Path()
    /**
     * Values mapped to the bottom and top of the frame; with originLine they fix the vertical
     * scale.
     */
    private var minValue         = 0
    private var maxValue         = 0
    /**
     * Touch x in view coordinates, not frame coordinates; null hides the cursor and popup.
     */
    private var touchX:Float?    = null
    /**
     * Each index is one column. Series 1 is drawn solid white and labelled PV, series 2 dashed
     * white and labelled SV. validTouchView reads series 2 at indices taken from series 1, so
     * series 2 must be at least as long.
     */
    public   var drawPoint1st    = IntArray(101) {-1000}
    public   var drawPoint2st    = IntArray(101) {-1000}
    public   var drawPoint3st    = IntArray(101) {-1000}
    public   var drawPoint4st    = IntArray(101) {-1000}
    val      defaultArray        = IntArray(101) {-1000}
    /**
     * The arrays also start filled with this value, so an untouched series draws nothing.
     */
    val      invalidValue        = -1000 //this value if the recoded datas are not valid
    /**
     * Drawn at the top right, left of the circle-and-arrow mark.
     */
    var scaleText                = "2 hours"

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas == null)
            return

        canvasWidth = this.width.toFloat()
        canvasHeight = this.height.toFloat()
        // Example: with a height of 900, the top margin is 150, the bottom margin 100 and
        // frameHeight 650.
        topMargin = this.height.toFloat() / 6
        bottomMargin = this.height.toFloat() / 9
        leftMargin = density * 60
        rightMargin = density * 50
        frameWidth = canvasWidth - leftMargin - rightMargin
        frameHeight = canvasHeight - topMargin - bottomMargin
        labelSize = 11 * density

        // After this translate, every drawing coordinate is relative to the frame's top-left
        // corner, but touch coordinates are not.
        canvas.translate(leftMargin, topMargin)

        // drawFrame must run before drawLabel because it sets offsetGridWidth. findOutMaxValue
        // must run before drawLabel and drawLine because they read maxValue, minValue and
        // originLine.
        drawFrame(canvas)
        findOutMaxValue()

        //draw labels
        drawLabel(canvas)

        // Only ids 0 to 3 are drawn here, so the else branch of drawLine is not reached from
        // onDraw.
        for (i in 0..3)
            drawLine(canvas, i)

        annotation(canvas)

        //for user touch event
        validTouchView(canvas)
    }

    /**
     * Picks maxValue, minValue and originLine so that every valid sample fits and the zero line
     * falls on a quarter of the frame height.
     */
    private fun findOutMaxValue() {
        val tempMax = arrayOf(100, 100, 100, 100)
        val tempMin = arrayOf(0, 0, 0, 0)
        var max = 0

        // A non-empty array never gives null here. invalidValue takes part in the maximum, so an
        // all-invalid series gives -1000, which the max > 0 check below discards.
        tempMax[0] = drawPoint1st.maxOrNull() ?: 100
        tempMax[1] = drawPoint2st.maxOrNull() ?: 100
        tempMax[2] = drawPoint3st.maxOrNull() ?: 100
        tempMax[3] = drawPoint4st.maxOrNull() ?: 100

        // findMinValue never returns more than 0.
        tempMin[0] = findMinValue(drawPoint1st)
        tempMin[1] = findMinValue(drawPoint2st)
        tempMin[2] = findMinValue(drawPoint3st)
        tempMin[3] = findMinValue(drawPoint4st)

        val absMax = tempMax.maxOrNull()

        // max stays 0 unless some series has a positive value.
        if (absMax != null && absMax > 0)
            max = absMax

        val absMin = findMinValue(tempMin.toIntArray())

        // absMin can only be 0 here, meaning there are no negative samples. Example: max 250 gives
        // maxValue 300; max 200 also gives 300, because of integer division.
        if (absMin >= 0) {
            if (max > 100)
                maxValue = 100 * (max/100 + 1)
            else
                maxValue = 100
            minValue = 0
            originLine = 0
            return
        }

        // All valid samples are at most 0 and at least one is negative. Example: absMin -150 gives
        // minValue (-1 - 1) * 100 = -200.
        if (max <= 0) {
            maxValue = 0
            minValue = (absMin / 100 - 1) * 100
            originLine = 4
            return
        }

        // absMin is negative here, so the divisor is not zero; i is the integer ratio of the peak
        // to the trough.
        val i = abs(max) / abs(absMin)

        if (i == 0) {
            //the absolute value of max is smaller than min
            maxValue = (max/25 + 1) * 25
            // A trough deeper than three quarters widens the quarters so that it stays in the frame.
            if (absMin < 0 - maxValue * 3) maxValue = ((0 - absMin) / 75 + 1) * 25
            minValue = 0 - maxValue * 3
            originLine = 3
        } else if (i == 1 || i == 2) {
            //the absolute value of max is comparable to min
            maxValue = (max / 50 + 1) * 50
            minValue = 0 - maxValue
            originLine = 2
        } else {
            //the absolute value of max is greater than min
            maxValue = (max / 75 + 1) * 75
            minValue = 0 - maxValue / 3
            originLine = 1
        }
    }

    /**
     * Starts from 0, so the result is at most 0; an empty or all-invalid array gives 0. Samples
     * equal to invalidValue are skipped.
     */
    private fun findMinValue(ary: IntArray) : Int{
        var min = 0

        for (v in ary) {
            if (v != invalidValue) {
                if (min > v)
                    min = v
            }
        }

        return min
    }

    private fun drawLabel(canvas: Canvas) {
        linePaint.reset()
        linePaint.color = Color.WHITE
        linePaint.textSize = labelSize
        linePaint.textSize = 14 * density

        val roundSize   = 20 * density
        val circleSize  = 10 * density
        val labelOffset = 8 * density

        //draw X labels
        Log.i("dateTest", fromLastTime.toString())
        // Seven labels at sixths of the width. With 101 samples, they read sample indices 0, 16,
        // 33, 50, 66, 83 and 100 after integer division.
        for (i in 0..6) {
            val x = i * (frameWidth / 6)
            val text = getPointDate((drawPoint1st.size - 1) * i / 6, fromLastTime, chartUnit, drawPoint1st, null)
            linePaint.getTextBounds(text, 0, text.length, bounds)
            canvas.drawText(text, x - bounds.width().toFloat() / 2, frameHeight + bounds.height() + labelOffset, linePaint)
        }

        //draw Y labels
        for (i in 0..4) {
            // Five labels from top to bottom. Example: originLine 2 and maxValue 50 give
            // multiplier 2 and labels 50, 25, 0, -25, -50. For originLine 4, labels run from 0 at
            // the top down to minValue.
            val y = i * (frameHeight / 4)
            val text = when (originLine) {
                0, 1, 2, 3 -> {
                    val multiplier = 4 - originLine
                    (maxValue / multiplier * (multiplier - i)).toString()
                }
                else ->
                    (minValue / 4 * i).toString()
            }
            linePaint.getTextBounds(text, 0, text.length, bounds)
            // Right-aligned left of the horizontal grid lines, which extend offsetGridWidth past
            // the frame.
            canvas.drawText(text, 0 - bounds.width() - offsetGridWidth - labelOffset, y + bounds.height().toFloat() / 2, linePaint)
        }

        linePaint.color = Color.WHITE
        linePaint.textSize = 18 * density

        //measure unit text
        val unit = if (temperatureUnit == 0) "Unit: ℃" else "Unit: ℉"

        linePaint.getTextBounds(unit, 0, unit.length, bounds)
        // Baseline that vertically centres text of this height on y = -roundSize, above the frame.
        val rulerY = (0 - roundSize) + bounds.height().toFloat() / 2

        linePaint.getTextBounds(scaleText, 0, scaleText.length, bounds)
        // Puts the right end of the scale text 17 * density left of the circle's centre.
        val x = frameWidth + offsetGridWidth - circleSize * 2 - bounds.width() - 17 * density
        canvas.drawText(scaleText, x,  rulerY, linePaint)

        //draw ruler
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = density * 2
        canvas.drawCircle(frameWidth + offsetGridWidth - circleSize * 2, 0 - roundSize, circleSize,linePaint)

        //draw arrow
        val offsetX = 6 * density
        // The two strokes meet below the circle's centre, forming a downward V inside the circle.
        canvas.drawLine(frameWidth + offsetGridWidth - circleSize * 2 - offsetX, 0 - roundSize - 2 * density, frameWidth + offsetGridWidth - circleSize * 2, 0 - roundSize + 4f * density, linePaint)
        canvas.drawLine(frameWidth + offsetGridWidth - circleSize * 2 + offsetX, 0 - roundSize - 2 * density, frameWidth + offsetGridWidth - circleSize * 2, 0 - roundSize + 4f * density, linePaint)
    }

    /**
     * Seven vertical lines at sixths of the width and nine horizontal lines at eighths of the
     * height, so two grid rows fall between each pair of Y labels.
     */
    private fun drawFrame(canvas: Canvas) {
        //Frame
        linePaint.reset()
        // Alpha 55 makes the grid faint white.
        linePaint.setARGB(55, 255, 255, 255)
        linePaint.style = Paint.Style.STROKE
        //Vertical line
        linePaint.strokeWidth = density * 1
        var x = 0f
        for (i in 0..6) {
            x = i * (frameWidth / 6)
            // Half a column, frameWidth / 12. Horizontal lines and label offsets use it after this
            // loop.
            offsetGridWidth = (frameWidth / 6) / 2
            canvas.drawLine(x, 0f, x, frameHeight, linePaint)
        }
        //Horizontal line
        for (i in 0..8) {
            val y = i * (frameHeight / 8)
            canvas.drawLine(0 - offsetGridWidth, y, frameWidth + offsetGridWidth, y, linePaint)
        }
    }

    /**
     * Maps a value to a frame y. Example: originLine 2, maxValue 150, minValue -150 and
     * frameHeight 600 put value 75 at a = 0.25 and y = 600 - 300 - 150 = 150. For originLine 4
     * (maxValue 0, minValue -200), value -100 lands at half the height.
     */
    private fun columnYPoint(graphPoint: Int): Float {
        val y = when(originLine) {
            0, 1, 2, 3 -> {
                val a = graphPoint.toFloat() / (abs(maxValue) + abs(minValue))
                frameHeight - (frameHeight / 4 * originLine) - a * frameHeight
            }
            else -> {
                val a = graphPoint.toFloat() / (abs(maxValue) + abs(minValue)) * frameHeight
                0 - a
            }
        }
        return y
    }

    /**
     * Legend above the frame: "PV:" followed by a solid sample stroke and "SV:" followed by a
     * dashed one, matching the styles of series 1 and 2 in drawLine.
     */
    private fun annotation(canvas: Canvas) {
        val roundSize  = 25 * density
        val circleSize = 10 * density
        val titleBarY  = (0 - 20 * density)

        linePaint.reset()
        linePaint.textSize = 15 * density
        linePaint.color = Color.WHITE
        //Draw PV
        linePaint.getTextBounds("PV:", 0, 3, bounds)
        val measuredPVWidth = bounds.width().toFloat()
        val textY = titleBarY + bounds.height().toFloat() / 2
        canvas.drawText("PV:", 0f, textY, linePaint)

        linePaint.getTextBounds("SV:", 0, 3, bounds)
        val measuredSVWidth = bounds.width().toFloat()
        canvas.drawText("SV:", measuredPVWidth + roundSize + circleSize * 2, textY, linePaint)

        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density

        //Draw PV line
        linePaint.setARGB(255, 255, 255, 255)
        canvas.drawLine(circleSize + measuredPVWidth, titleBarY, roundSize + measuredPVWidth + circleSize, titleBarY, linePaint)
        //Draw SV line
        val intervals = floatArrayOf(6 * density, 3 * density)
        linePaint.pathEffect = DashPathEffect(intervals, 1f)
        linePaint.setARGB(255, 255, 255, 255)
        canvas.drawLine(measuredPVWidth + measuredSVWidth + roundSize + circleSize * 3, titleBarY, roundSize + measuredPVWidth + measuredSVWidth + roundSize + circleSize * 3, titleBarY, linePaint)
    }

    /**
     * The last valid sample of ary is pinned to the reference time, and each other index is offset
     * by its distance from it times the chartUnit step. Example: chartUnit 0, last valid index 100
     * and index 50 give -50 * 72 s, one hour before the reference time.
     */
    fun getPointDate(index: Int, offsetTime: Int, chartUnit: Int, ary: IntArray, forceFormat: String?): String {
        val today = Date()
        val fromDate = Date(today.time - offsetTime * 1000 * 2)
        //find out id of the ary that recoded data is valid
        var j = 0

        // j is the last index holding a valid sample, or 0 if there is none.
        for (i in ary.size-1 downTo 0) {
            if (ary[i] != invalidValue) {
                j = i
                break
            }
        }

        var sdf = SimpleDateFormat("HH:mm", Locale.US)
        // Stays 1 second if chartUnit matches no branch.
        var second = 1

        when (chartUnit) {
            0 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                // 72 seconds per column; 100 columns span two hours.
                second = 2 * 36
            }

            1 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                second = 2 * 108
            }

            2 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                second = 2 * 432
            }

            3 -> {
                sdf = SimpleDateFormat("MMM d", Locale.US)
                second = 2 * 3024
            }

            4 -> {
                sdf = SimpleDateFormat("MMM d", Locale.US)
                second = 2 * 12960
            }

            100 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                // Negative steps make later indices earlier times.
                second = -2 * 36
            }

            101 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                second = -2 * 108
            }

            102 -> {
                sdf = SimpleDateFormat("HH:mm", Locale.US)
                second = -2 * 432
            }

            103 -> {
                sdf = SimpleDateFormat("MMM d", Locale.US)
                second = -2 * 3024
            }

            104 -> {
                sdf = SimpleDateFormat("MMM d", Locale.US)
                second = -2 * 12960
            }
        }

        // Only the pattern is replaced; the step still comes from chartUnit.
        if (forceFormat != null)
            sdf = SimpleDateFormat(forceFormat, Locale.US)

        val i = index - j
        // i * second is computed in Int and then widened by multiplying with 1000L.
        return sdf.format(Date(fromDate.time + i * second * 1000L))
    }

    private fun columnXPoint(column: Int) : Float {
        // 101 samples give 100 gaps. Example: frameWidth 1000 puts column 50 at x 500.
        return (frameWidth / (drawPoint1st.size-1)) * column
    }

    private fun drawLine(canvas: Canvas, id: Int) {
        //Draw DeviceHD220W Line
        var isFirstPoint = true
        lateinit var ary: IntArray

        // path and linePaint are shared with the other drawing methods, so both start from a reset
        // state.
        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density

        when (id) {
            0 -> {
                linePaint.setARGB(255, 255, 255, 255)
                ary = drawPoint1st
            }

            1 -> {
                val intervals = floatArrayOf(6 * density, 3 * density)
                linePaint.pathEffect = DashPathEffect(intervals, 1f)
                linePaint.setARGB(255, 255, 255, 255)
                ary = drawPoint2st
            }

            2 -> {
                linePaint.setARGB(255, 0, 140, 255)
                ary = drawPoint3st
            }

            3 -> {
                val intervals = floatArrayOf(6 * density, 3 * density)
                linePaint.pathEffect = DashPathEffect(intervals, 1f)
                linePaint.setARGB(255, 36, 255, 18)
                ary = drawPoint4st
            }

            else -> {
                val intervals = floatArrayOf(10 * density, 10 * density)
                linePaint.pathEffect = DashPathEffect(intervals, 1f)
                linePaint.setARGB(255, 45, 154, 41)
                ary = IntArray(101){100} //this value define the upper place of graph
            }
        }

        // An invalid sample ends the current subpath, and the next valid one starts a new one with
        // moveTo. A single valid sample between gaps therefore draws no segment.
        for (i in 0..ary.size - 1) {
            if (ary[i] == invalidValue) {
                isFirstPoint = true
                continue
            } else {
                if (isFirstPoint) {
                    path.moveTo(columnXPoint(i), columnYPoint(ary[i]))
                    isFirstPoint = false
                } else {
                    path.lineTo(columnXPoint(i), columnYPoint(ary[i]))
                }
            }
        }

        canvas.drawPath(path, linePaint)
    }

    private fun validTouchView(canvas: Canvas) {
        if (touchX == null)
            return

        //Draw touch line
        val xPos = touchX!!
        var netXPos = columnXPoint(drawPoint1st.size - 1)
        var target = drawPoint1st.size - 1

        for (i in 0..drawPoint1st.size - 1) {
            // Columns are in frame coordinates, so leftMargin is added to compare them with the
            // view-relative touch. The first column right of the touch wins; a touch past every
            // column keeps the last one.
            if (xPos < columnXPoint(i) + leftMargin) {
                netXPos = columnXPoint(i)
                target = i
                break
            }
        }

        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density
        linePaint.color = Color.WHITE
        canvas.drawLine(netXPos, 0f, netXPos, frameHeight, linePaint)

        val popupHeight = density * 66
        val width = density * 105

        //Initialize the label position
        val point = when (netXPos > (columnXPoint(drawPoint1st.size / 2))) {
            true ->
                0f
            else ->
                frameWidth - width
        }

        //Draw Transparent rect
        linePaint.reset()
        linePaint.setARGB(220, 255, 255, 255)
        linePaint.style = Paint.Style.FILL
        path.reset()
        path.moveTo(point, frameHeight)
        path.lineTo(point, frameHeight - popupHeight)
        path.lineTo(point + width, frameHeight - popupHeight)
        path.lineTo(point + width, frameHeight)
        path.close()
        canvas.drawPath(path, linePaint)

        //Draw time and temperature
        val dataList = arrayOf("SV:", "PV:", "Time:", "Date:")
        val timeAndTempList = arrayOf("Time", "Temp", "HSP", "CSP")

        // The Date and Time rows use the same time calculation with different patterns.
        timeAndTempList[3] = getPointDate(target, fromLastTime, chartUnit, drawPoint1st, "MMM d")
        timeAndTempList[2] = getPointDate(target, fromLastTime, chartUnit, drawPoint1st, null)
        timeAndTempList[1] = if (drawPoint1st[target] == invalidValue) "N.A." else drawPoint1st[target].toString() + "%"
        timeAndTempList[0] = if (drawPoint2st[target] == invalidValue) "N.A." else drawPoint2st[target].toString() + "%"

        // Rows are drawn from the bottom up, so SV sits lowest and Date highest. Values are
        // right-aligned by their measured width.
        var yPos = frameHeight - 3 * density

        linePaint.reset()
        linePaint.setARGB(255, 96, 189, 144)
        linePaint.style = Paint.Style.FILL
        linePaint.textSize = density * 16

        for (i in 0..3) {
            canvas.drawText(dataList[i], 0, dataList[i].length, point + 3 * density, yPos, linePaint)
            linePaint.getTextBounds(timeAndTempList[i], 0, timeAndTempList[i].length, bounds)
            canvas.drawText(timeAndTempList[i], 0, timeAndTempList[i].length, point + width - 3 * density - bounds.width(), yPos, linePaint)
            yPos -= density * 16
        }
    }

    override fun performClick(): Boolean {
        // Schedules a redraw so that the cursor follows the latest touchX.
        invalidate()
        return super.performClick()
    }

    /**
     * Returning true for every event keeps the gesture's later events coming to this view after
     * ACTION_DOWN.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        val action = event?.action

        // ACTION_DOWN does not set touchX, so the cursor appears only once the finger moves.
        // Lifting the finger or a cancelled gesture clears it.
        if (action == MotionEvent.ACTION_MOVE)
            touchX = event?.x
        else if (action == MotionEvent.ACTION_CANCEL)
            touchX = null
        else if (action == MotionEvent.ACTION_UP)
            touchX = null

        // Runs for every event, including each move, so any registered click listener is also
        // called each time.
        performClick()
        return true
    }
}
