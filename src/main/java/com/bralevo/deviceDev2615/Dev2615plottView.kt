/*
 * Draws a four-series line chart of 101-sample integer arrays, with a dashed reference line at
 * 100, a time axis, and a touch cursor that shows the values under the finger. Each onDraw works
 * out the margins and draws the grid, which fixes the half-column overhang the labels use. It then
 * derives the vertical range and zero line from the current data and draws the labels, the four
 * series, the reference line and, while a finger is moving, the cursor card. Callers fill the
 * public arrays and time fields and call invalidate; -1000 in any array marks a missing sample and
 * breaks that line there. Touch events only store the x position and request a redraw.
 */
package com.bralevo.deviceDev2615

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
import androidx.core.content.ContextCompat
import com.bralevo.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs

class Dev2615plottView(context: Context, attrs: AttributeSet?) : View(context, attrs)  {

    private var canvasWidth = 0.0f
    private var canvasHeight = 0.0f
    private var topMargin = 0.0f
    private var bottomMargin = 0.0f
    private var leftMargin = 0.0f
    private var rightMargin = 0.0f
    private var frameWidth = 0.0f
    private var frameHeight = 0.0f
    private var labelSize = 0.0f
    private var offsetGridWidth = 0.0f
    /**
     * Number of quarter rows from the frame's bottom edge up to the zero line, 0 to 4; set by
     * findOutMaxValue and read by columnYPoint and the row labels.
     */
    private var originLine = 0
    /**
     * Top and bottom of the vertical axis in data units; after findOutMaxValue has run, their span
     * is at least 100, never zero.
     */
    private var maxValue = 0
    private var minValue = 0
    /**
     * Touch x in view coordinates, not the translated canvas; null hides the cursor.
     */
    private var touchX: Float? = null

    private val linePaint = Paint()
    private val bounds = Rect()

    /**
     * Scale factor from the screen's horizontal dpi over the 160 dpi baseline, e.g. xdpi 480 gives
     * 3; margins, strokes and text sizes are multiplied by it.
     */
    private val density = Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
    private val path = Path()

    /**
     * Samples, one per column from left to right; -1000 (invalidValue) marks an empty slot, and
     * slot 100 lands on the frame's right edge.
     */
    var drawPoint1st = IntArray(101) {-1000}
    var drawPoint2st = IntArray(101) {-1000}
    var drawPoint3st = IntArray(101) {-1000}
    var drawPoint4st = IntArray(101) {-1000}

    /**
     * Together with fromLastTime, anchors the time stamps on the x-axis and in the cursor card;
     * see getPointDate.
     */
    var lastPlotTime = Date()
    var fromLastTime = 0

    val defaultArray = IntArray(101) {-1000}
    /**
     * Drawn above the frame at the top right, next to the circle mark.
     */
    var scaleText = "100Min"

    val invalidValue = -1000
    /**
     * 0 shows ℃, any other value ℉, in the unit caption and the cursor card.
     */
    var temperatureUnit = 0
    /**
     * Selects the time format and sample spacing in getPointDate.
     */
    var chartUnit = 0



    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        if (canvas != null) {
            canvasWidth = this.width.toFloat()
            canvasHeight = this.height.toFloat()
            topMargin = this.height / 6.0f
            bottomMargin = this.height / 10.0f
            leftMargin = 60.0f * density
            rightMargin = 60.0f * density
            frameWidth = canvasWidth - leftMargin - rightMargin
            frameHeight = canvasHeight - topMargin - bottomMargin
            labelSize = 11.0f * density

            // Everything below draws in frame coordinates: (0,0) is the grid's top-left corner, so
            // labels sit at negative x and y.
            canvas.translate(leftMargin, topMargin)
            // Must run before drawLabel, which reads offsetGridWidth set here.
            drawFrame(canvas)

            // Must run before drawLabel and drawLine, which read maxValue, minValue and originLine
            // through columnYPoint.
            findOutMaxValue()
            drawLabel(canvas)
            for (i in 0..3) {
               drawLine(canvas, i)
            }

            drawLine(canvas, 4)  // draw default 100 line.

            validTouchView(canvas)
        }
    }

    /**
     * Chooses the vertical range and the quarter line that carries zero, so the four grid quarters
     * divide the range evenly. Invalid samples count in the maxima but not in the minima; an
     * all-invalid array has a maximum of -1000, and the clamp to 0 below absorbs it.
     */
    private fun findOutMaxValue() {

        val arrayMax = arrayOf(100, 100, 100, 100)
        val arrayMin = arrayOf(0, 0, 0, 0)

        drawPoint1st.maxOrNull()?.let { arrayMax[0] = it }
        drawPoint2st.maxOrNull()?.let { arrayMax[1] = it }
        drawPoint3st.maxOrNull()?.let { arrayMax[2] = it }
        drawPoint4st.maxOrNull()?.let { arrayMax[3] = it }

        arrayMin[0] = findMinValue(drawPoint1st)
        arrayMin[1] = findMinValue(drawPoint2st)
        arrayMin[2] = findMinValue(drawPoint3st)
        arrayMin[3] = findMinValue(drawPoint4st)

        var maxY = arrayMax.maxOrNull() ?: 0
        if (maxY <= 0) {
            maxY = 0
        }
        // findMinValue starts at 0, so minY is never positive, and minY >= 0 below means no sample
        // is negative.
        val minY = findMinValue(arrayMin.toIntArray())  // combine into new array.

        // 1. all positive
        if (minY >= 0) {
            // Rounds up to the next hundred, e.g. 250 gives 300 and exactly 300 gives 400; 100 or
            // less keeps 100.
            maxValue = if (maxY > 100) {
                100 * (maxY / 100 + 1)
            } else {
                100
            }
            minValue = 0
            originLine = 0
        } else {
            // 2. all negative
            if (maxY <= 0){
                maxValue = 0
                // Integer division truncates toward zero, so -250 gives (-2 - 1) * 100 = -300;
                // zero sits on the top line.
                minValue = (minY/100 - 1) * 100
                originLine = 4
            } else {
                // 3. from negative to positive
                val ratio = abs(maxY) / abs(minY)
                when (ratio) {
                    // 4. negative abs larger than positive
                    0 -> {
                        // E.g. maxY 40, minY -200: maxValue is 50, then -200 < -150, so maxValue
                        // becomes (200 / 75 + 1) * 25 = 75 and minValue -225, with zero one
                        // quarter from the top.
                        maxValue = (maxY / 25 + 1) * 25
                        // A trough deeper than three quarters widens the quarters so that it
                        // stays in the frame.
                        if (minY < 0 - maxValue * 3) maxValue = ((0 - minY) / 75 + 1) * 25
                        minValue = 0 - maxValue * 3
                        originLine = 3
                    }
                    // 5. positive and negative of comparable size
                    1, 2 -> {
                        // Here maxY is at least |minY|, so the symmetric range holds the trough;
                        // e.g. maxY 120 gives 150 and -150, with zero in the middle.
                        maxValue = (maxY / 50 + 1)  * 50
                        minValue = 0 - maxValue
                        originLine = 2
                    }
                    // 6. positive abs larger than negative
                    else -> {
                        // The trough is under a third of the peak, so a third of maxValue holds
                        // it; e.g. maxY 300, minY -50 gives 375 and -125, with zero one quarter
                        // from the bottom.
                        maxValue = (maxY / 75 + 1) * 75
                        minValue = 0 - maxValue / 3
                        originLine = 1
                    }
                }
            }
        }
    }

    /**
     * Smallest value in ary, skipping invalidValue, but never above 0: an empty, all-invalid or
     * all-positive array returns 0.
     */
    private fun findMinValue(ary: IntArray) : Int {
        var minValue = 0
        for (value in ary) {
            if (value != invalidValue) {
                if (minValue > value) {
                    minValue = value
                }
            }
        }
        return minValue
    }

    /**
     * Writes time labels under the grid, value labels on the left, the 0%/Fan/100% marks on the
     * right, and the unit and scale captions above the frame; relies on offsetGridWidth from
     * drawFrame and on the range from findOutMaxValue.
     */
    private fun drawLabel(canvas: Canvas) {

        linePaint.reset()
        linePaint.color = Color.WHITE
        linePaint.textSize = labelSize
        linePaint.textSize = 14.0f * density

        val bottomSideOffSet = 30.0f * density
        val sampleMarkRadius = 10.0f * density
        val textMargin = 8.0f * density


        Log.i("dateTest", fromLastTime.toString())

        // 1. column labels
        for (i in 0..6) {
            val x = frameWidth / 6 * i
            val m = 6    // how many divide
            // Sample index under each of the seven column lines: 0, 16, 33, 50, 66, 83, 100.
            val idx = (drawPoint1st.size-1) * i/m

            val displayTime = getPointDate(lastPlotTime,idx, fromLastTime, chartUnit, drawPoint1st,null)

            linePaint.getTextBounds(displayTime, 0, displayTime.length, bounds)
            // Centred on the grid line, one text height plus textMargin below the frame.
            canvas.drawText(displayTime, x - bounds.width().toFloat() / 2, frameHeight + bounds.height() + textMargin, linePaint)
        }

        // 2. row labels
        for (i in 0..4) {
            // Rows run top to bottom, so i = 0 labels maxValue, or 0 when originLine is 4.
            val y = frameHeight / 4 * i
            // Steps in quarters of the range: with originLine 3 and maxValue 75 the labels read
            // 75, 0, -75, -150, -225; with originLine 4 and minValue -300 they read 0, -75, -150,
            // -225, -300.
            val text =  if (originLine == 0 || originLine == 1 || originLine == 2 || originLine == 3) {
                (maxValue / (4 - originLine) * (4 - originLine - i)).toString()
            } else {
                (minValue / 4 * i).toString()
            }
            linePaint.getTextBounds(text, 0, text.length, bounds)
            // Right-aligned, to the left of the grid's overhang.
            canvas.drawText(text, 0.0f - bounds.width() - offsetGridWidth - textMargin, y + bounds.height().toFloat() / 2, linePaint)
        }

        // 3. right-side percentage labels
        linePaint.setARGB(255, 45, 154, 41)
        for (i in 0..2) {
            val text = when (i) {
                0 -> "0%"
                1 -> "Fan"
                2 -> "100%"
                else -> ""
            }
            linePaint.getTextBounds(text, 0, text.length, bounds)
            // Placed at the heights of data values 0, 50 and 100 on the shared vertical scale,
            // right of the grid's overhang.
            canvas.drawText(text, frameWidth + offsetGridWidth , columnYPoint(i * 50) + bounds.height() / 2, linePaint)
        }

        linePaint.color = Color.WHITE   // label color
        linePaint.textSize = 18.0f * density

        val units = if (temperatureUnit == 0) {
            "Unit: ℃"  //℉, ℃
        } else {
            "Unit: ℉"  //℉, ℃
        }
        linePaint.getTextBounds(units, 0, units.length, bounds)
        // the scale text shares the baseline of the unit label
        val labelY = 0f - bottomSideOffSet + bounds.height() / 2f
        // Centred on the frame's left edge, in the top margin at negative y.
        canvas.drawText(units, 0f-bounds.width().toFloat()/2, labelY, linePaint)

        linePaint.getTextBounds(scaleText, 0, scaleText.length, bounds)
        canvas.drawText(scaleText, frameWidth + offsetGridWidth - sampleMarkRadius * 2 - bounds.width() - 17 * density , labelY, linePaint)  // show max time
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2.0f * density
        // Circle mark to the right of the scale text; the two strokes below form a V whose point
        // is 4 * density below its centre.
        canvas.drawCircle(frameWidth + offsetGridWidth - sampleMarkRadius * 2, 0f-bottomSideOffSet, sampleMarkRadius, linePaint)

        canvas.drawLine(frameWidth + offsetGridWidth - sampleMarkRadius * 2 - 6 * density, 0f-bottomSideOffSet-2*density, frameWidth + offsetGridWidth - sampleMarkRadius * 2, 0f-bottomSideOffSet+4 * density, linePaint)
        canvas.drawLine(frameWidth + offsetGridWidth - sampleMarkRadius * 2 + 6 * density, 0f-bottomSideOffSet-2*density, frameWidth + offsetGridWidth - sampleMarkRadius * 2, 0f-bottomSideOffSet+4 * density, linePaint)

    }

    /**
     * Draws 7 vertical and 9 horizontal grid lines; the horizontal ones overhang both sides by
     * half a column, and that overhang is kept in offsetGridWidth for placing the labels.
     */
    private fun drawFrame(canvas: Canvas) {
        linePaint.reset()
        linePaint.color = ContextCompat.getColor(context, R.color.TD120WChartA)
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 1.0f * density


        // column gird lines
        for (i in 0..6) {
            val x = frameWidth / 6 * i
            offsetGridWidth = (frameWidth / 6) / 2   // left side offset of the gird.
            canvas.drawLine(x, 0.0f, x, frameHeight, linePaint)
        }

        // row gird lines
        for (i in 0..8) {
            // Eight rows, twice the four value steps, so every other line carries a row label.
            val y = frameHeight / 8 * i
            canvas.drawLine(0-offsetGridWidth, y, frameWidth + offsetGridWidth, y, linePaint)
        }
    }

    /**
     * Maps a data value to frame y: zero sits originLine quarters above the bottom edge, and the
     * full span |maxValue| + |minValue| fills frameHeight. E.g. frameHeight 400, originLine 2,
     * range ±150: value 75 gives 400 - 200 - 100 = 100. A zero span, as before the first
     * findOutMaxValue, gives a non-finite result.
     */
    private fun columnYPoint(graphPoint: Int) : Float {
        return if (originLine == 0 || originLine == 1 || originLine == 2 || originLine == 3) {
            frameHeight - frameHeight / 4 * originLine - (graphPoint.toFloat() / (abs(maxValue) + abs(minValue))) * frameHeight
        } else {
            // With originLine 4, zero is the top edge; e.g. range 0 to -300 and frameHeight 600
            // put -150 at y 300.
            0 - (graphPoint.toFloat() / (abs(maxValue) + abs(minValue))) * frameHeight //like -500/2000 * 500 = -125
        }

    }

    /**
     * Formats the time stamp of a sample index. The last valid sample in ary is stamped at
     * localDate minus offsetTime * 2 seconds, and other indices are shifted from it by whole
     * sample steps. E.g. chartUnit 0, last valid index 100, index 50: 50 * 72 s earlier, one hour.
     * A non-null forceFormat replaces the unit's pattern.
     */
    fun getPointDate(localDate: Date, index: Int, offsetTime: Int, chartUnit: Int, ary: IntArray, forceFormat: String?): String {
        val correctedDate = Date(localDate.time - (offsetTime * 1000 * 2))

        // index of the last valid point, 0 if there is none
        var lastValidIndex = ary.size - 1
        while (lastValidIndex >= 0 && ary[lastValidIndex] == invalidValue) {
            lastValidIndex--
        }
        if (lastValidIndex < 0) {
            lastValidIndex = 0
        }

        // Over 100 samples, unit 0 spans 7,200 s (2 h), unit 1 spans 36,000 s (10 h) and unit 2
        // spans 302,400 s (3.5 days); units 100 to 102 use the same spans with negative steps, so
        // earlier indices get later times.
        var formatString:String = "HH:mm"
        // It is multiplied by 1000 below.
        // Unknown units keep 1 s and "HH:mm".
        var secondsPerSample:Int = 1

        when(chartUnit){
            0 -> {
                formatString = "HH:mm"
                secondsPerSample = 72
            }
            1 -> {
                formatString = "HH:mm"
                secondsPerSample = 360
            }
            2 -> {
                formatString = "MMM d"
                secondsPerSample = 3024
            }
            100 -> {
                formatString = "HH:mm"
                secondsPerSample = -72
            }
            101 -> {
                formatString = "HH:mm"
                secondsPerSample = -360
            }
            102 -> {
                formatString = "MMM d"
                secondsPerSample = -3024
            }
            else -> {
            }
        }

        var formatter = SimpleDateFormat(formatString, Locale.US)
        if (forceFormat != null) {
            formatter = SimpleDateFormat(forceFormat, Locale.US)
        }
        // The product stays within Int range: the largest is 100 * 3024 * 1000 = 302,400,000 ms.
        val newDate = Date(correctedDate.time + (index-lastValidIndex)*secondsPerSample*1000)

        return formatter.format(newDate)
    }

    /**
     * 101 samples span 100 equal steps across frameWidth, so column 100 is the right edge.
     */
    private fun columnXPoint(column: Int): Float {

        return frameWidth / (drawPoint1st.size - 1) * column
    }


    /**
     * Draws series i (0 to 3) from the matching array, or for i = 4 a flat dashed line at value
     * 100. Runs of valid samples become connected segments, and each invalid sample ends the run,
     * so a lone valid point between gaps only moves the pen and draws nothing.
     */
    private fun drawLine(canvas: Canvas, i: Int) {

        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2.0f * density

        // For i = 4 this local array is filled in; for 0 to 3 it is replaced by the series array
        // itself, which is only read.
        var points = IntArray(101) {invalidValue}  // max = 101 points

        when (i) {
            0 -> {
                // Pit
                linePaint.setARGB(255, 211, 25, 0)
                points = drawPoint1st

            }
            1 -> {
                // SV1
                linePaint.pathEffect = DashPathEffect(floatArrayOf(6.0f*density, 3.0f*density), 1f)
                linePaint.setARGB(255, 211, 25, 0)
                points = drawPoint2st

            }
            2 -> {
                // Food
                linePaint.setARGB(255, 0, 140, 255)
                points = drawPoint3st

            }
            3 -> {
                // Fan
                linePaint.pathEffect = DashPathEffect(floatArrayOf(6.0f*density, 3.0f*density), 1f)
                linePaint.setARGB(255, 36, 255, 18)
                points = drawPoint4st

            }
            else -> {
                // default 100 line
                linePaint.pathEffect = DashPathEffect(floatArrayOf(10.0f * density, 10.0f *density), 1f)
                linePaint.setARGB(0xff, 45, 154, 41)

                // Fills the local array, not any series array.
                for (num in (0..100)) {
                    points[num] = 100
                }

            }
        }

        var isFirstPoint = true
        for (num in (0..points.size-1)) {

            if (points[num] != invalidValue) {
                if (isFirstPoint) {
                    path.moveTo(columnXPoint(num), columnYPoint(points[num]))
                    isFirstPoint = false
                } else {
                    path.lineTo(columnXPoint(num), columnYPoint(points[num]))
                }
            } else {
                isFirstPoint = true
            }
        }
        canvas.drawPath(path, linePaint)
    }


    /**
     * Snaps the touch to the first column right of the finger, then draws a white cursor line
     * there and a card with that column's time and four values. It indexes all four arrays with
     * validIndex, so the other three must be at least as long as drawPoint1st.
     */
    private fun validTouchView(canvas: Canvas) {
        touchX?.let { touchX ->
            var validX = columnXPoint(drawPoint1st.size - 1)
            var validIndex = drawPoint1st.size - 1
            for (i in 0 until drawPoint1st.size) {
                // touchX is in view coordinates and columnXPoint in frame coordinates, hence +
                // leftMargin; a touch right of the last column keeps the last column.
                if (touchX < columnXPoint(i) + leftMargin) {
                    validX = columnXPoint(i)
                    validIndex = i
                    break
                }
            }

            linePaint.reset()
            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = 2.0f * density

            linePaint.color = Color.WHITE
            canvas.drawLine(validX, 0.0f, validX, frameHeight, linePaint)

            // draw rectangle to show the values of different series
            val cardHeight = 83.0f * density
            val cardWidth = 105.0f * density
            // The card goes on the side away from the cursor: left when the cursor is past the
            // middle column, right otherwise.
            val rectangleX =  if (validX > columnXPoint(drawPoint1st.size / 2)) {
                0.0f
            } else{
                frameWidth - cardWidth
            }

            linePaint.reset()
            linePaint.setARGB(220, 255, 255, 255)   // card background color- white with transparency
            linePaint.style = Paint.Style.FILL
            path.reset()
            path.moveTo(rectangleX, frameHeight)
            path.lineTo(rectangleX, frameHeight - cardHeight)
            path.lineTo(rectangleX + cardWidth, frameHeight - cardHeight)
            path.lineTo(rectangleX + cardWidth, frameHeight)
            path.close() // Path is now like Shape
            canvas.drawPath(path, linePaint)

            // text value
            val categories = arrayOf("Fan:", "Food:", "SV1:", "Pit:", "Time:")
            val leadText = arrayOf("Date", "Time", "Temp", "HSP", "CSP")

            val unit =  if (temperatureUnit == 0) {
                "℃" //℉, ℃
            } else{
                "℉"
            }


            // leadText[i] is drawn beside categories[i]: index 0, Fan, takes drawPoint4st, and
            // index 4, Time, takes the formatted stamp.
            leadText[4] = getPointDate(lastPlotTime,validIndex, fromLastTime, chartUnit, drawPoint1st,null)
            leadText[3] = if (drawPoint1st[validIndex] == invalidValue) "N.A." else drawPoint1st[validIndex].toString() + unit
            leadText[2] = if (drawPoint2st[validIndex] == invalidValue) "N.A." else drawPoint2st[validIndex].toString() + unit
            leadText[1] = if (drawPoint3st[validIndex] == invalidValue) "N.A." else drawPoint3st[validIndex].toString() + unit
            leadText[0] = if (drawPoint4st[validIndex] != invalidValue) drawPoint4st[validIndex].toString() + "%" else "N.A."

            // draw card text
            linePaint.reset()
            linePaint.color = Color.BLACK
            linePaint.style = Paint.Style.FILL
            linePaint.textSize = 16 * density
            val margin = 3.0f * density
            // Rows are drawn bottom up, starting just above the card's bottom edge; five rows of
            // 16 * density use 80 of the card's 83.
            var textHeight = frameHeight - margin
            for (i in 0..4) {
                canvas.drawText(categories[i], 0, categories[i].length, rectangleX + margin, textHeight, linePaint)
                linePaint.getTextBounds(leadText[i], 0, leadText[i].length, bounds)
                canvas.drawText(leadText[i], 0, leadText[i].length, rectangleX + cardWidth - margin - bounds.width(), textHeight, linePaint)
                textHeight -= 16 * density
            }

        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)

        // ACTION_DOWN leaves touchX unchanged, so the cursor appears on the first move and
        // disappears on lift or cancel.
        when (event?.action){
            MotionEvent.ACTION_MOVE -> touchX = event.x
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> touchX = null
        }
        // Every event, moves included, goes through performClick, whose invalidate redraws the
        // cursor; returning true keeps the rest of the gesture coming here.
        performClick()
        return true
    }

    override fun performClick(): Boolean {
        invalidate()
        return super.performClick()
    }

}
