/*
 * Draws a line chart of up to four integer series with a grid, axis labels, a legend and a touch
 * cursor. Each onDraw pass recomputes the margins from the view size and translates the canvas to
 * the frame's top-left corner. It then draws, in order, the grid, the labels, the legend, the four
 * series and the cursor popup. All of these share one Paint, Path and Rect, which each step resets
 * before use. Samples equal to -1000 are gaps, and every touch event triggers a redraw that moves
 * or clears the cursor.
 */
package com.bralevo.deviceTH220W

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

class TH220WPlotView @JvmOverloads constructor(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    /**
     * Physical horizontal dpi of the whole screen divided by 160, not the logical display density;
     * e.g. xdpi 320 gives 2, so "60 * density" is 120 px.
     */
    private val density = Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT

    private var canvasWidth = 0.0f
    private var canvasHeight = 0.0f

    private var topMargin = 0.0f
    private var leftMargin = 0.0f
    private var rightMargin = 0.0f
    private var bottomMargin = 0.0f

    private var frameWidth = 0.0f
    private var frameHeight = 0.0f

    private var labelSize = 0.0f
    /**
     * Half a column width (frameWidth / 12), set by drawFrame; horizontal grid lines reach this
     * far past both frame sides, and y labels end left of it.
     */
    private var offsetGridWidth = 0.0f

    private val path = Path()
    private val linePaint = Paint()
    private val bounds = Rect()

    /**
     * Last move position in view coordinates, so it still includes leftMargin; null hides the
     * cursor and popup.
     */
    private var touchX: Float? = null;
    private var maxValue = 0
    private var minValue = 0
    /**
     * Number of quarter rows, counted up from the frame bottom, at which zero sits: 0 puts zero at
     * the bottom, 4 at the top.
     */
    private var originLine = 0

    /**
     * One sample array per drawn line; index 0 is at the left frame edge. drawPoint1st's length
     * sets the x spacing and dates for all series, and the popup reads drawPoint2st at
     * drawPoint1st's indices, so drawPoint2st must be at least as long.
     */
    var drawPoint1st: IntArray = IntArray(101) { -1000 }
    var drawPoint2st: IntArray = IntArray(101) { -1000 }
    var drawPoint3st: IntArray = IntArray(101) { -1000 }
    var drawPoint4st: IntArray = IntArray(101) { -1000 }
    val defaultArray: IntArray = IntArray(101) { -1000 }
    /**
     * Gap marker shared by all series: -1000, read from the default fill.
     */
    val invalidValue: Int

    init {
        invalidValue = defaultArray[0]
    }

    var scaleText: String = "2 hours"
    var temperatureUnit = 0
    /**
     * getPointDate shifts every date back by twice this many seconds.
     */
    var fromLastTime = 0
    /**
     * Selects date format and step per sample: 0, 1 and 2 step 72, 864 and 3024 seconds; 100, 101
     * and 102 use the same steps in reverse.
     */
    var chartUnit = 0
    /**
     * Chooses ℃/℉ versus % units and the colour of drawPoint1st and its legend line.
     */
    var isTemperature: Boolean = true


    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.let {
            canvasWidth = width.toFloat()
            canvasHeight = height.toFloat()
            // E.g. height 700 gives top 100 and bottom 87.5, leaving a frame 512.5 px high; the
            // side margins stay fixed in density units.
            topMargin = height.toFloat() / 7
            bottomMargin = height.toFloat() / 8
            leftMargin = 60 * density
            rightMargin = 50 * density
            frameWidth = canvasWidth - leftMargin - rightMargin
            frameHeight = canvasHeight - topMargin - bottomMargin
            labelSize = 11 * density

            // From here (0, 0) is the frame's top-left; negative y is the strip above the frame
            // where the unit and scale text go.
            it.translate(leftMargin, topMargin)
            // drawFrame must run before drawLabel, because it sets offsetGridWidth, which the
            // label positions use. findOutMaxValue must run before labels and lines, which read
            // maxValue, minValue and originLine.
            drawFrame(it)
            findOutMaxValue()
            drawLabel(it)
            annotation(it)
            for (i in 0..3) {
                drawLine(it, i)
            }
            validTouchView(it)
        }
    }


    /**
     * Chooses a y range whose five quarter labels are whole numbers, with zero on one of them. max
     * is the largest sample over all series, clamped to at least 0; min is the smallest valid
     * sample and is never positive.
     */
    private fun findOutMaxValue() {
        val maxAry = arrayOf(100, 100, 100, 100)
        val minAry = arrayOf(0, 0, 0, 0)
        // Gaps are included here, but only count when a series has no valid sample, and max is
        // clamped at 0 below; an empty array keeps its entry at 100.
        drawPoint1st.maxOrNull()?.let { maxAry[0] = it }
        drawPoint2st.maxOrNull()?.let { maxAry[1] = it }
        drawPoint3st.maxOrNull()?.let { maxAry[2] = it }
        drawPoint4st.maxOrNull()?.let { maxAry[3] = it }

        minAry[0] = findMinValue(drawPoint1st)
        minAry[1] = findMinValue(drawPoint2st)
        minAry[2] = findMinValue(drawPoint3st)
        minAry[3] = findMinValue(drawPoint4st)

        val maxTemp = maxAry.maxOrNull() ?: 0
        val max = if (maxTemp > 0) maxTemp else 0
        val min = findMinValue(minAry.toList().toIntArray())
        // No negative samples: the range is 0 to max, rounded up past the next multiple of 100.
        // E.g. max 150 gives 200, max 200 gives 300, and anything up to 100 gives 100.
        if (min >= 0) {
            maxValue = if (max > 100) 100 * (1 + (max / 100)) else 100
            minValue = 0
            originLine = 0
            return
        }
        // Only zero and negative samples: zero goes at the top and min is rounded down past the
        // next multiple of 100, e.g. -30 gives -100 and -150 gives -200.
        if (max <= 0) {
            maxValue = 0
            minValue = (min / 100 - 1) * 100
            originLine = 4
            return
        }

        // The integer ratio decides how many quarters lie above zero: 0 (|min| > max) gives one, 1
        // or 2 give two, and 3 or more give three.
        when (abs(max) / abs(min)) {
            0 -> {
                // E.g. max 10 and min -50 give range 25..-75; min -200 instead raises maxValue to
                // 75, giving 75..-225.
                maxValue = 25 * (1 + (max / 25))
                // A trough deeper than three quarters widens the quarters so that it stays in the frame.
                if (min < 0 - maxValue * 3) maxValue = 25 * (1 + (0 - min) / 75)
                minValue = 0 - maxValue * 3
                originLine = 3
            }
            1, 2 -> {
                // E.g. max 60 and min -40 give ratio 1 and range 100..-100; min fits because |min|
                // ≤ max < maxValue.
                maxValue = 50 * (1 + (max / 50))
                minValue = 0 - maxValue
                originLine = 2
            }
            else -> {
                // E.g. max 90 and min -20 give ratio 4 and range 150..-50; since max ≥ 3·|min|,
                // min stays above minValue.
                maxValue = 75 * (1 + (max / 75))
                minValue = 0 - (maxValue / 3)
                originLine = 1
            }
        }
    }

    /**
     * Starts from 0, so the result is never positive; an array of only gaps, or an empty one,
     * gives 0.
     */
    private fun findMinValue(ary: IntArray): Int {
        var min = 0
        ary.forEach {
            if ( it != invalidValue && min > it) {
                min = it
            }
        }

        return min
    }

    /**
     * Draws the legend in the frame's bottom-left corner over a translucent box: "Sensor", a solid
     * line in drawPoint1st's colour, "Set", then a dashed red line matching drawPoint2st. The text
     * baseline is 5 units above the frame bottom, and both lines sit half the text height above
     * it.
     */
    private fun annotation(canvas: Canvas) {
        val startingPointX = 25 * density
        val margin = 10 * density

        linePaint.reset()
        // sensor text
        linePaint.textSize = 15 * density
        linePaint.color = Color.BLACK
        linePaint.getTextBounds("Sensor", 0, 6, bounds)
        val widthSensor = bounds.width().toFloat()
        val height = bounds.height().toFloat()
        canvas.drawText("Sensor", 0f - 0f, frameHeight - 5 * density, linePaint)

        // set text
        linePaint.getTextBounds("Set", 0, 3, bounds)
        val widthSet = bounds.width()
        canvas.drawText("Set", widthSensor + startingPointX + margin * 2, frameHeight - 5 * density, linePaint)

        // background rectangle
        linePaint.reset()
        linePaint.setARGB(140, 112, 202, 184)
        linePaint.style = Paint.Style.FILL

        // Box height is the "Sensor" text height plus 10 units, down to the frame bottom; its
        // width ends one margin past the dashed line.
        val top = frameHeight - height - 10 * density
        canvas.drawRect(0f, top,
            widthSensor + widthSet + startingPointX * 2 + margin * 4, frameHeight, linePaint)

        // legend lines
        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density

        if (isTemperature) {
            linePaint.setARGB(255, 17, 192, 126)
        } else {
            linePaint.setARGB(255, 67, 157, 214)
        }

        canvas.drawLine(widthSensor + margin,
            frameHeight - 5 * density - (height / 2),
            widthSensor + margin + startingPointX,
            frameHeight - 5 * density - (height / 2), linePaint)


        // 6 units on, 3 off, phase 1, the same pattern drawLine gives drawPoint2st.
        var pattern: FloatArray = arrayOf(6 * density, 3 * density).toFloatArray()
        linePaint.pathEffect = DashPathEffect(pattern, 1.0f)

        linePaint.setARGB(255, 213, 0, 0)

        canvas.drawLine(widthSensor + widthSet + startingPointX + 3 * margin,
            frameHeight - 5 * density - (height / 2),
            widthSensor + widthSet + startingPointX * 2 + 3 * margin,
            frameHeight - 5 * density - (height / 2), linePaint)
    }

    /**
     * Draws seven date labels under the vertical grid lines, five values at the quarter heights,
     * the unit text centred over the left frame edge, and at top right the scale text beside a
     * circle holding a downward V.
     */
    private fun drawLabel(canvas: Canvas) {
        linePaint.reset()
        linePaint.setARGB(255, 102, 102, 102)

        linePaint.textSize = labelSize
        linePaint.textSize = 14 * density
        val marginButton = 18 * density
        val valueMargin = 10 * density
        val xLabelMargin = 8 * density

        Log.i("dateTest", "$fromLastTime")
        // x axis
        for (i in 0..6) {
            val x = (frameWidth / 6) * i
            // Sample index at each sixth of the series; for 101 samples these are 0, 16, 33, 50,
            // 66, 83 and 100.
            val date = getPointDate((drawPoint1st.size - 1) * i / 6, fromLastTime, chartUnit, drawPoint1st, null)
            linePaint.getTextBounds(date, 0, date.length, bounds)

            canvas.drawText(date,
                x - bounds.width().toFloat() / 2, frameHeight + bounds.height() + xLabelMargin,
                linePaint)
        }

        // y axis
        for (i in 0..4) {
            var y = (frameHeight / 4) * i
            var value = ""

            // Steps by maxValue divided by the quarters above zero, e.g. originLine 1 and maxValue
            // 150 give 150, 100, 50, 0, -50; originLine 4 counts from 0 at the top down to
            // minValue.
            when (originLine) {
                0, 1, 2, 3 -> {
                    val size = 4 - originLine
                    value = ((maxValue / size) * (size - i)).toString()
                }
                else -> {
                    value = ((minValue / 4) * i).toString()
                }
            }

            linePaint.getTextBounds(value, 0, value.length, bounds)
            // Right-aligned so each value ends one label margin left of the extended grid lines,
            // vertically centred on its line.
            canvas.drawText(value, 0f - bounds.width() - offsetGridWidth - xLabelMargin, y + bounds.height().toFloat() / 2, linePaint)
        }

        // unit
        linePaint.setARGB(255, 133, 204, 164)
        linePaint.textSize = marginButton
        var unit = if (isTemperature) {
            if (temperatureUnit == 0) "Unit: ℃" else "Unit: ℉"
        } else {
            "Unit: %"
        }
        linePaint.getTextBounds(unit, 0, unit.length, bounds)
        val scaleTextWidth = bounds.width().toFloat()
        // Baseline that roughly centres the text on y = -18 units above the frame, level with the
        // circle's centre.
        val posY = bounds.height() / 2f - marginButton

        canvas.drawText(unit, 0f - scaleTextWidth / 2f, posY, linePaint)

        // scale button
        linePaint.setARGB(255, 0, 0, 0)
        linePaint.getTextBounds(scaleText, 0, scaleText.length, bounds)

        // The text ends 17 units left of the circle's centre: 10 for the radius plus a 7-unit gap.
        canvas.drawText(scaleText, frameWidth + offsetGridWidth - valueMargin * 2 - bounds.width() - 17 * density, posY, linePaint)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density
        canvas.drawCircle(frameWidth + offsetGridWidth - valueMargin * 2, -marginButton, valueMargin, linePaint)

        // These two strokes meet 4 units below the circle's centre, forming the V.
        canvas.drawLine(frameWidth + offsetGridWidth - valueMargin * 2 - 6 * density, -marginButton - 2 * density, frameWidth + offsetGridWidth - valueMargin * 2, -marginButton + 4 * density, linePaint)
        canvas.drawLine(frameWidth + offsetGridWidth - valueMargin * 2 + 6 * density, -marginButton - 2 * density, frameWidth + offsetGridWidth - valueMargin * 2, -marginButton + 4 * density, linePaint)
    }

    /**
     * Faint grid of seven vertical lines at each sixth of the width and nine horizontal lines at
     * each eighth; labels use only every second horizontal line.
     */
    private fun drawFrame(canvas: Canvas) {
        linePaint.reset()
        linePaint.setARGB(50, 102, 102, 102)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1 * density

        for (i in 0..6) {
            val onePart = frameWidth / 6
            val x = onePart * i

            offsetGridWidth = onePart / 2

            canvas.drawLine(x, 0f, x, frameHeight, linePaint)

        }

        for (i in 0..8) {
            val y = frameHeight /8 * i
            canvas.drawLine(0 - offsetGridWidth, y, frameWidth + offsetGridWidth, y, linePaint)
        }
    }

    /**
     * Puts zero originLine quarters up from the bottom and scales the full range maxValue −
     * minValue to frameHeight. E.g. range 25..-75 (originLine 3) with frame height 400: 25 maps to
     * 0, 0 to 100 and -75 to 400.
     */
    private fun columnYPoint(graphPoint: Int): Float {
        var y: Float
        when (originLine)  {
            0, 1, 2, 3 -> {
                val percent = graphPoint.toFloat() / (abs(maxValue) + abs(minValue))
                y = frameHeight - (frameHeight /4 * originLine) - (percent * frameHeight)
            }
            else -> {
                // With zero at the top, negative samples map to positive y; e.g. -50 in range
                // 0..-100 lands at mid-frame.
                val percent = graphPoint.toFloat() / (abs(maxValue) + abs(minValue))
                y = percent * frameHeight
                y = 0 - y
            }
        }

        return y
    }

    /**
     * Pins the last valid sample of ary (index 0 if there is none) to now minus 2 × offsetTime
     * seconds, then moves by the unit's step per index. E.g. chartUnit 0 with the last valid
     * sample at 100: index 0 is 100 × 72 = 7200 s earlier. forceFormat replaces the unit's
     * pattern, and times use the device's default time zone.
     */
    fun getPointDate(index: Int, offsetTime: Int, chartUnit: Int, ary: IntArray, forceFormat: String?): String {
        val now = Date()
        val adjustedStart = Date(now.time - (2 * offsetTime * 1000))

        var frequence = 1
        var offsetRange = ary.size - 1

        // index of the last valid point, or 0 when there is none
        run lit@ {
            (ary.size - 1).downTo(0).forEach {
                if (ary[it] != invalidValue) {
                    offsetRange = it
                    return@lit
                }
            }
            offsetRange = 0
        }

        // An unlisted chartUnit keeps this format with a 1-second step.
        var format = SimpleDateFormat("HH:mm", Locale.US)
        when(chartUnit) {
            0 -> {
                format = SimpleDateFormat("HH:mm", Locale.US)
                frequence = 72
            }
            1 -> {
                format = SimpleDateFormat("HH:mm", Locale.US)
                frequence = 864

            }
            2 -> {
                format = SimpleDateFormat("MMM d", Locale.US)
                frequence = 3024
            }
            100 -> {
                format = SimpleDateFormat("HH:mm", Locale.US)
                frequence = -72
            }
            101 -> {
                format = SimpleDateFormat("HH:mm", Locale.US)
                frequence = -864
            }
            102 -> {
                format = SimpleDateFormat("MMM d", Locale.US)
                frequence = -3024
            }

        }

        val dateFormat = if (forceFormat == null) format else SimpleDateFormat(forceFormat, Locale.US)
        // For 101 samples the largest offset, 100 × 3024 × 1000 ms, fits within Int arithmetic
        // before being added to the Long start time.
        var date = dateFormat.format(Date(adjustedStart.time + (index - offsetRange) * frequence * 1000))
        return date
    }

    /**
     * Even spacing: 101 samples make 100 gaps, so column 100 falls on the right frame edge.
     */
    private fun columnXPoint(column: Int): Float {
        return (frameWidth / (drawPoint1st.size - 1)) * column
    }

    /**
     * Each run of valid samples starts a new subpath, so gaps stay blank; a single valid sample
     * between gaps gives only a moveTo and draws nothing.
     */
    private fun drawLine(canvas: Canvas, index: Int) {
        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density

        val ary: IntArray

        when (index) {
            0 -> {
                if (isTemperature) {
                    linePaint.setARGB(255, 17, 192, 126)
                } else {
                    linePaint.setARGB(255, 67, 157, 214)
                }
                ary = drawPoint1st
            }
            1 -> {
                linePaint.pathEffect = DashPathEffect(listOf(6 * density, 3 * density).toFloatArray(), 1.0f)
                linePaint.setARGB(255, 213, 0, 0)
                ary = drawPoint2st
            }
            2 -> {
                linePaint.setARGB(255, 0, 140, 255)
                ary = drawPoint3st
            }
            3 -> {
                linePaint.pathEffect = DashPathEffect(listOf(6 * density, 3 * density).toFloatArray(), 1.0f)
                linePaint.setARGB(255, 36, 255, 18)
                ary = drawPoint4st
            }
            else -> {
                linePaint.pathEffect = DashPathEffect(listOf(10 * density, 10 * density).toFloatArray(), 1.0f)
                linePaint.setARGB(255, 45, 154, 41)
                ary = IntArray(101) { 100 }
            }
        }

        // Set again after every gap so the next valid sample starts a new subpath instead of
        // bridging the gap.
        var isFirst = true
        for (i in 0 until ary.size) {
            if (ary[i] == invalidValue) {
                isFirst = true
            } else {
                if (isFirst) {
                    path.moveTo(columnXPoint(i), columnYPoint(ary[i]))
                    isFirst = false
                } else {
                    path.lineTo(columnXPoint(i), columnYPoint(ary[i]))

                }
            }

        }

        canvas.drawPath(path, linePaint)
    }

    /**
     * Maps the touch to the first column whose view x (frame x plus leftMargin) lies right of the
     * finger, or to the last column if none does. It draws a dark cursor line there and a
     * translucent white box at the frame's bottom-right. The box lists, from bottom to top,
     * drawPoint2st as Set, drawPoint1st as Sensor, then the column's time and date.
     */
    private fun validTouchView(canvas: Canvas) {
        if (touchX != null) {
            // Local copy lets the compiler treat the mutable nullable property as non-null below.
            val touchX = touchX
            var index = drawPoint1st.size - 1

            if (touchX != null) {
                var x = columnXPoint(drawPoint1st.size - 1)
                for (i in 0..drawPoint1st.size - 1) {
                    if (touchX < leftMargin + columnXPoint(i)) {
                        x = columnXPoint(i)
                        index = i
                        break
                    }
                }

                linePaint.reset()
                linePaint.style = Paint.Style.STROKE
                linePaint.strokeWidth = 2 * density
                linePaint.setARGB(255, 48, 48, 48)
                canvas.drawLine(x, 0f, x, frameHeight, linePaint)

                // value popup
                val paddingTop = 66 * density
                // 105 by 66 units; the four text rows below sit 16 units apart, starting 3 units
                // above the frame bottom.
                val contentWidth = 105 * density
                val contentLeft = frameWidth - contentWidth
                linePaint.reset()
                linePaint.setARGB(220, 255, 255, 255)
                linePaint.style = Paint.Style.FILL

                path.reset()
                path.moveTo(contentLeft, frameHeight)
                path.lineTo(contentLeft, frameHeight - paddingTop)
                path.lineTo(contentLeft + contentWidth, frameHeight - paddingTop)
                path.lineTo(contentLeft + contentWidth, frameHeight)
                path.close()

                canvas.drawPath(path, linePaint)

                val name = arrayOf("Set:", "Sensor:", "Time:", "Date:")
                val value = arrayOf("Date", "Time", "Temp", "HSP", "CSP")
                val unit = if (temperatureUnit == 0) "℃" else "℉"
                val degreeCode = if (isTemperature) unit else "%"

                value[3] = getPointDate(index, fromLastTime, chartUnit, drawPoint1st,"MMM d")
                value[2] = getPointDate(index, fromLastTime, chartUnit, drawPoint1st, null)
                // Gaps show as "N.A." rather than -1000.
                value[1] = if (drawPoint1st[index] == invalidValue) {
                    "N.A."
                } else {
                    "${drawPoint1st[index]}$degreeCode"
                }
                value[0] = if (drawPoint2st[index] == invalidValue) {
                    "N.A."
                } else {
                    "${drawPoint2st[index]}$degreeCode"
                }

                linePaint.reset()
                linePaint.color = Color.BLACK
                linePaint.style = Paint.Style.FILL
                linePaint.textSize = 16 * density
                var baseline = frameHeight - 3 * density

                for (i in 0..3) {
                    canvas.drawText(name[i], 0, name[i].length, contentLeft + 3 * density, baseline, linePaint)
                    linePaint.getTextBounds(value[i], 0, value[i].length, bounds)
                    // Values are right-aligned 3 units inside the box's right edge, opposite the
                    // left-aligned names.
                    canvas.drawText(value[i], 0, value[i].length, contentLeft + contentWidth - 3 * density - bounds.width(), baseline, linePaint)
                    baseline -= 16 * density
                }

            }

        }
    }


    override fun performClick(): Boolean {
        // Each touch event reaches here, so the cursor moves on every finger movement.
        invalidate()
        return super.performClick()
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Returns true for every action, including ACTION_DOWN, so the view keeps receiving the
        // rest of the gesture.
        super.onTouchEvent(event)

        when (event?.action) {
            MotionEvent.ACTION_MOVE -> {
                // Only movement shows the cursor. Lifting or a cancelled gesture clears it, and a
                // press alone changes nothing.
                touchX = event.x

            }

            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                touchX = null

            }
        }

        // Runs for every event, including down, so each one requests a redraw.
        performClick()
        return true
    }
}
