/*
 * Plots five integer series of up to 303 samples each, plus a dashed line at a constant 100. They
 * are drawn over a grid with time labels below and value labels on the left. Every onDraw
 * recomputes margins from the view size, then runs drawFrame, findOutMaxValue, drawLabel, drawLine
 * and validTouchView. These steps share linePaint, path, bounds and the scale fields. Callers fill
 * the drawPoint arrays and the timing fields and then trigger a redraw. Dragging sets touchX,
 * which adds a marker line and a box of readings for the sample column under the finger.
 */
package com.bralevo.deviceWSD1500H

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Paint.Style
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

class WSD1500HplotView(context: Context, attrs: AttributeSet) : View(context, attrs) {

    private var frameWidth = 0f
    private var frameHeight = 0f

    private var leftMargin = 0f
    private var rightMargin = 0f
    private var topMargin = 0f
    private var bottomMargin = 0f

    private var canvasWidth = 0f
    private var canvasHeight = 0f
    private var offsetGridWidth = 0f

    private var maxValue = 0 // Top

    private var minValue = 0 // Bottom

    private var originLine = 0 // Horizontal grid line, counted from the bottom, where zero is drawn

    private val linePaint = Paint()
    private var labelSize = 0f
    private val bounds = Rect()
    private var touchX : Float? = null

    /**
     * Horizontal physical dpi of the system display divided by 160, used as the scale for every
     * size below; it is not read from the view's own context.
     */
    private val density = Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT

    private val path = Path()
    /**
     * Index i is sample column i: column 0 sits at the left frame edge and column pointSize-1 at
     * the right. drawLine and validTouchView read indices up to pointSize-1, so each array needs
     * at least pointSize entries.
     */
    var drawPoint1st = IntArray(303)
    {-1000} // -1000 means no data
    var drawPoint2st = IntArray(303) {-1000}
    var drawPoint3st = IntArray(303) {-1000}
    var drawPoint4st = IntArray(303) {-1000}
    var drawPoint5st = IntArray(303) {-1000}
    var lastPlotTime = Date()
    val defaultArray = IntArray(303){-1000}
    var pointSize = 303
    /**
     * getPointDate multiplies this by 60 seconds, so it acts as the number of minutes between
     * neighbouring columns.
     */
    var dWellTime = 1
    val invalidValue = -1000
    var chartUnit = 0
    /**
     * getPointDate subtracts this times 2000 ms from lastPlotTime, so each unit moves the whole
     * time axis 2 seconds earlier.
     */
    var fromLastTime = 0
    var temperatureUnit = 0
    var scaleText = "100Min"

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)

        canvas?.also {
            canvasWidth = getWidth().toFloat()           // Find out the width of the canvas
            canvasHeight = getHeight().toFloat()          // Find out the height of the canvas
            // Example: a 600 px tall view gets a 100 px top margin and a 60 px bottom margin,
            // leaving a 440 px frame.
            topMargin = getHeight() / 6f
            bottomMargin = getHeight() / 10f
            leftMargin  = 60f * density
            rightMargin = leftMargin
            frameWidth  = canvasWidth - leftMargin - rightMargin
            frameHeight = canvasHeight - topMargin - bottomMargin
            labelSize = 11 * density
            it.translate(leftMargin, topMargin) // Move the origin to the top-left corner of the chart frame
            // Order matters: drawFrame sets offsetGridWidth, and findOutMaxValue sets maxValue,
            // minValue and originLine, which drawLabel and drawLine then read.
            drawFrame(it)
            findOutMaxValue()
            drawLabel(it)
            // Charts 0 to 4 are the data arrays; 5 is the constant fan line at 100.
            for(chart_id in 0..4) drawLine(it, chart_id)
            drawLine(it, 5)
            validTouchView(it)
        }
    }

    /**
     * Picks the axis range and the quarter line that holds zero. maxOrNull never returns null for
     * these non-empty arrays, so the 100 defaults are always replaced. An array made only of gaps
     * yields -1000, which the clamp to 0 below absorbs. minOfMin ignores gaps and is never above
     * 0.
     */
    private fun findOutMaxValue() {

        val getMax = arrayOf(100,100,100,100,100)
        val maxStep = 100
        val getMin = arrayOf(0,0,0,0,0)

        drawPoint1st.maxOrNull()?.also { getMax[0] = it }
        drawPoint2st.maxOrNull()?.also { getMax[1] = it }
        drawPoint3st.maxOrNull()?.also { getMax[2] = it }
        drawPoint4st.maxOrNull()?.also { getMax[3] = it }
        drawPoint5st.maxOrNull()?.also { getMax[4] = it }

        getMin[0] = findMinValue(drawPoint1st)
        getMin[1] = findMinValue(drawPoint2st)
        getMin[2] = findMinValue(drawPoint3st)
        getMin[3] = findMinValue(drawPoint4st)
        getMin[4] = findMinValue(drawPoint5st)

        val minStep = 100
        val maxOfMax = getMax.maxOrNull().takeIf { it != null && it > 0 } ?: 0
        // maxOfMax is never negative
        val minOfMin = findMinValue(getMin.toIntArray())

        if (minOfMin >= 0) {
            // Example: a peak of 230 gives (2+1)*100 = 300, while a peak of exactly 100 keeps 100
            // because it is not above maxStep.
            maxValue = if (maxOfMax > maxStep) (maxOfMax/maxStep + 1)*maxStep else maxStep
            minValue = 0
            originLine = 0
        }else if(maxOfMax <= 0){
            maxValue = 0
            // Division truncates toward zero, so a trough of -130 gives (-1-1)*100 = -200 with
            // zero on the top line.
            minValue = (minOfMin/minStep-1)*minStep
            originLine = 4
        }else {
            // minOfMin is negative here, so the divisor is never zero. The whole-number ratio of
            // peak to trough depth picks how many quarters lie above zero.
            when (abs(maxOfMax) / abs(minOfMin)) {
                0 -> {
                    // Example: peak 40 and trough -100 give a ratio of 0, so maxValue is 50 and
                    // minValue is -150, with zero three quarters up.
                    maxValue = (maxOfMax / 25 + 1) * 25
                    // A trough deeper than three quarters widens the quarters so that it stays in
                    // the frame.
                    if (minOfMin < 0 - maxValue * 3) maxValue = ((0 - minOfMin) / 75 + 1) * 25
                    minValue = 0 - maxValue * 3
                    originLine = 3
                }
                1, 2 -> {
                    // Example: peak 120 and trough -80 give a ratio of 1, so the range becomes
                    // -150..150 with zero in the middle.
                    maxValue = (maxOfMax / 50 + 1) * 50
                    minValue = 0 - maxValue
                    originLine = 2
                }
                else -> {
                    // Example: peak 300 and trough -50 give a ratio of 6, so maxValue is 375 and
                    // minValue is -125, with zero one quarter up.
                    maxValue = (maxOfMax / 75 + 1) * 75
                    minValue = 0 - maxValue / 3
                    originLine = 1
                }
            }
        }
    }

    /**
     * Starts from 0, so it returns 0 when there are no valid negative samples, including for an
     * empty array.
     */
    private fun findMinValue(ary : IntArray) : Int
    {
        var min = 0
        ary.forEach {
            if(it != invalidValue && min > it) min = it
        }
        return min
    }

    private fun drawLabel(canvas: Canvas) {
        // Draw label text
        linePaint.reset()

        linePaint.color = Color.WHITE
        linePaint.textSize = labelSize
        linePaint.textSize = 14 * density

        var textWidth = 30*density
        var textHeight = 10* density
        var textGap = 8*density
        // Draw label text
        Log.i("dateTest",fromLastTime.toString())
        for (i in 0..6) {
            val xNum = i * (frameWidth / 6)
            // Sample index under each vertical grid line. With 303 points this gives 0, 50, 100,
            // 151, 201, 251 and 302.
            val pointTime = i * (pointSize-1)/6

            // When drawPoint1st holds only gaps, its maximum is the -1000 marker and every time
            // label reads 00:00.
            val getPointDate = if(drawPoint1st.maxOrNull() == invalidValue) "00:00" else getPointDate(lastPlotTime, pointTime,fromLastTime, chartUnit,drawPoint1st,null)

            linePaint.getTextBounds(getPointDate, 0, getPointDate.length, bounds)


            canvas.drawText(getPointDate, xNum - bounds.width() / 2f, frameHeight + bounds.height()+textGap, linePaint)
        }
        for (i in 0..4) {
            val yNum = i * (frameHeight / 4)
            // The top line (i=0) shows maxValue, and each step down subtracts one quarter of the
            // range. Example: originLine 2 and maxValue 150 give 150, 75, 0, -75, -150. With
            // originLine 4 the labels run from 0 at the top down to minValue.
            val pointPowerFlow = if(originLine == 0 || originLine == 1 || originLine == 2 || originLine == 3) (maxValue)/(4-originLine)*(4-originLine-i) else i*(minValue/4)
            val getPointDate = pointPowerFlow.toString()
            linePaint.getTextBounds(getPointDate, 0, getPointDate.length, bounds)
            // Labels sit half a column left of the frame, past the extended horizontal grid lines.
            canvas.drawText(getPointDate, 0-offsetGridWidth-bounds.width()-textGap, yNum + bounds.height() / 2f, linePaint)
        }
        //Fan label on right side
        linePaint.setARGB(255,45,154,41)
        for (i in 0..2) {
            // Positioned on the same value scale as the data, so "100%" lines up with the dashed
            // fan line drawn at 100.
            val yNum = columnYPoint(i*50)
            val text = when(i){
                0 -> "0%"
                1 -> "Fan"
                else -> "100%"

            }
            linePaint.getTextBounds(text, 0, text.length, bounds)
            canvas.drawText(text, frameWidth+offsetGridWidth, yNum + bounds.height() / 2, linePaint)
        }
        val unitText = if (temperatureUnit == 0) "Unit: \u2103" else "Unit: \u2109"
        linePaint.color = Color.WHITE
        linePaint.textSize = 18 * density

        linePaint.getTextBounds(unitText, 0, unitText.length, bounds)

        // Centres the unit text on the frame's left edge, 30 density units above the frame;
        // textWidth only serves as that vertical offset.
        val x = 0 - bounds.width() / 2f
        val iconY = 0 - textWidth
        val y = iconY + bounds.height() / 2f
        canvas.drawText(unitText,x,y,linePaint)

        linePaint.getTextBounds(scaleText, 0, scaleText.length, bounds)
        canvas.drawText(scaleText, frameWidth+offsetGridWidth - (2*textHeight) - bounds.width() - 17*density, y, linePaint)
        linePaint.style = Style.STROKE
        linePaint.strokeWidth = 2 * density
        // The icon is a circle of radius textHeight with two strokes from its upper sides meeting
        // below centre, forming a downward V.
        canvas.drawCircle(frameWidth+offsetGridWidth - (2*textHeight), iconY, textHeight, linePaint)
        canvas.drawLine(frameWidth+offsetGridWidth -(2*textHeight) - (6*density), iconY - (2*density), frameWidth+offsetGridWidth-(2*textHeight), iconY + (4*density), linePaint)
        canvas.drawLine(frameWidth+offsetGridWidth -(2*textHeight) + (6*density), iconY - (2*density), frameWidth+offsetGridWidth-(2*textHeight), iconY + (4*density), linePaint)
    }

    /**
     * Draws 7 vertical lines at sixths of the width and 9 horizontal lines at eighths of the
     * height. offsetGridWidth becomes half a column width, and drawLabel reads it afterwards.
     */
    private fun drawFrame(canvas: Canvas) {
        linePaint.reset()
        linePaint.color = ContextCompat.getColor(getContext(), R.color.TD120WChartA)
        linePaint.style = Style.STROKE
        linePaint.strokeWidth = 1 * density

        for (i in 0..6) {
            val lineX = i * (frameWidth / 6)
            offsetGridWidth = (frameWidth / 6)/2
            canvas.drawLine(lineX.toFloat(), 0f, lineX.toFloat(), frameHeight, linePaint) // Vertical grid line
        }
        for (i in 0..8) {
            val lineY = i * (frameHeight / 8)
            canvas.drawLine(0-offsetGridWidth, lineY.toFloat(), frameWidth+offsetGridWidth, lineY.toFloat(), linePaint) // Horizontal grid line
        }
    }

    /**
     * Converts a value to a y offset from the frame top, scaling by the full range maxValue minus
     * minValue. Example: range -150..150, originLine 2 and frameHeight 400 put zero at 200 and the
     * value 75 at 100. For originLine 4, zero is the top edge and negative values map downward.
     */
    private fun columnYPoint(graphPoint: Int): Float {
        val returnPoint: Float
        if(originLine == 0 || originLine == 1 || originLine == 2 || originLine == 3) {
            val measurePoint = graphPoint.toFloat() / (abs(maxValue) + abs(minValue))  // Fraction of the full range
            returnPoint = frameHeight-(frameHeight/4)*originLine - measurePoint * frameHeight
        }else{
            val measurePoint = graphPoint.toFloat() / (abs(maxValue) + abs(minValue))  // Fraction of the full range
            val pointY = measurePoint * frameHeight
            returnPoint = 0 - pointY
        }
        return returnPoint      // Where to put it on the screen
    }
    /**
     * The last valid entry of ary is stamped with the shifted lastPlotTime. Other columns move by
     * their index distance times dWellTime minutes. Example: last data at 200 and index 150 give
     * 50 minutes earlier when dWellTime is 1. If ary has no valid entry, index 0 is used as the
     * anchor.
     */
    fun getPointDate(localDate: Date, index: Int,offsetTime : Int, chartUnit : Int, ary : IntArray,forceFormat: String? ): String {

        val date = Date(localDate.time - offsetTime * 1000 * 2)
        var lastDataIndex = 0
        for(i in ary.size-1 downTo 0){
            if(ary[i] != invalidValue) {
                lastDataIndex = i
                break
            }
        } //End For
        var myDate = SimpleDateFormat("HH:mm", Locale.US)
        val differenceOfTime = when(chartUnit){
            -1 ->{
                myDate = SimpleDateFormat("MMM d", Locale.US)
                0-dWellTime * 60
            }
            2 -> {
                myDate = SimpleDateFormat("MMM d", Locale.US)
                dWellTime * 60
            }
            0 -> {
                myDate = SimpleDateFormat("HH:mm", Locale.US)
                dWellTime * 60
            }
            1 -> {
                myDate = SimpleDateFormat("HH:mm", Locale.US)
                dWellTime * 60
            }
            else -> {
                myDate = SimpleDateFormat("HH:mm", Locale.US)
                dWellTime * 60
            }
        }

        // A non-null forceFormat replaces whichever pattern chartUnit chose.
        if(forceFormat != null)
        {
            myDate = SimpleDateFormat(forceFormat, Locale.US)
        }

        return myDate.format(Date(date.time + (index-lastDataIndex)* differenceOfTime * 1000))

    }
    /**
     * Spreads pointSize columns evenly across the frame. Example: a 600 px frame with 303 points
     * puts columns about 1.99 px apart.
     */
    private fun columnXPoint(column: Int): Float {
        return column * (frameWidth / (pointSize - 1))
    }

    private fun drawLine(canvas: Canvas, index: Int){
        //Draw the lines

        //Build the path
        path.reset()
        // Pen
        linePaint.reset()
        linePaint.style = Style.STROKE
        linePaint.strokeWidth = 2 * density

        var pointTypeArray = intArrayOf()
        when  (index){
            0 -> {
                linePaint.setARGB(255,211,25,0)
                pointTypeArray = drawPoint1st
            }
            1 ->{
                linePaint.pathEffect = DashPathEffect(listOf(6 * density,  3 * density).toFloatArray() ,1f)
                linePaint.setARGB(255,211,25,0)
                pointTypeArray = drawPoint2st
            }
            2 ->{
                linePaint.setARGB(255,67,157,214)
                pointTypeArray = drawPoint3st
            }
            3 ->{
                linePaint.pathEffect = DashPathEffect(listOf(6 * density,  3 * density).toFloatArray() ,1f)
                linePaint.setARGB(255,41,68,228)
                pointTypeArray = drawPoint4st
            }
            4 ->{
                linePaint.pathEffect = DashPathEffect(listOf(6 * density,  3 * density).toFloatArray() ,1f)
                linePaint.setARGB(255,20,203,45)
                pointTypeArray = drawPoint5st
            }
            else ->{
                linePaint.pathEffect = DashPathEffect(listOf(10f * density,  10f * density).toFloatArray() ,1f)
                linePaint.setARGB(255,45,154,41)
                // Series 5 has no data array; it is a constant row of 100 drawn as the dashed fan
                // reference.
                pointTypeArray = IntArray(pointSize){100}
            }
        }
        // A -1000 sample breaks the line, and the next valid sample starts a new subpath with
        // moveTo. An isolated valid sample therefore produces only a moveTo and draws nothing
        // visible.
        var breaklineIndex = true
        for(i in 0 until pointSize) {
            val yNum = pointTypeArray[i]
            if(yNum == invalidValue)
            {
                breaklineIndex = true
            }
            else if (breaklineIndex) {
                path.moveTo(columnXPoint(i), columnYPoint(pointTypeArray[i]))
                breaklineIndex = false
            } else {
                path.lineTo(columnXPoint(i), columnYPoint(pointTypeArray[i]))
            }
        }
        canvas.drawPath(path, linePaint)
    }

    /**
     * touchX is in view coordinates while column positions are relative to the frame, hence the
     * added leftMargin. The first column to the right of the finger is chosen, and touches past
     * the right edge fall back to the last column.
     */
    private fun validTouchView(canvas: Canvas) {
        touchX?.apply {
            var touchIndex = pointSize - 1
            var indexX = columnXPoint(pointSize-1)
            for (i in 0 until pointSize) {
                if (this < columnXPoint(i) + leftMargin) {
                    touchIndex = i
                    indexX = columnXPoint(i)
                    break
                }
            }
            // Draw indexX
            linePaint.reset()
            linePaint.style = Style.STROKE
            linePaint.strokeWidth = 2 * density
            linePaint.color = Color.WHITE
            canvas.drawLine(indexX, 0f, indexX, frameHeight, linePaint)

            // Draw realtime display
            val viewHeight = 99f * density
            val viewWidth = 105f * density
            // A marker in the right half puts the box at the frame's left edge, and otherwise at
            // the right edge, so the box does not cover the marker.
            var viewX = if (indexX > columnXPoint(pointSize/2)) 0f else frameWidth - viewWidth // Display on the right or left
            linePaint.reset()
            linePaint.setARGB(220,255,255,255)
            linePaint.style = Style.FILL

            path.reset()
            path.moveTo(viewX,frameHeight)
            path.lineTo(viewX,frameHeight-viewHeight)
            path.lineTo(viewX+viewWidth,frameHeight - viewHeight)
            path.lineTo(viewX+viewWidth,frameHeight)
            path.close()

            canvas.drawPath(path, linePaint)

            // Draw realtime text
            val labels = arrayOf("OUT:", "Pb3:", "Food:", "SV1:","Smkr:", "Time:")
            val readings = arrayOf("Date", "Time", "Temp", "HSP", "CSP","Time:")
            val unit = if (temperatureUnit == 0) "\u2103" else "\u2109"


            // labels[i] and readings[i] form row i. Rows are drawn bottom up, so Time is the top
            // row and drawPoint5st, shown in %, is the bottom. All six readings are overwritten
            // before drawing.
            readings[5] = getPointDate(lastPlotTime, touchIndex,fromLastTime, chartUnit,drawPoint1st,null)
            readings[4] = if (drawPoint1st[touchIndex] == invalidValue)  "N.A." else drawPoint1st[touchIndex].toString() + unit
            readings[3] = if (drawPoint2st[touchIndex] == invalidValue) "N.A." else drawPoint2st[touchIndex].toString() + unit
            readings[2] = if (drawPoint3st[touchIndex] == invalidValue) "N.A." else drawPoint3st[touchIndex].toString() + unit
            readings[1] = if (drawPoint4st[touchIndex] == invalidValue) "N.A." else drawPoint4st[touchIndex].toString() + unit
            readings[0] = if (drawPoint5st[touchIndex] == invalidValue) "N.A." else drawPoint5st[touchIndex].toString() + "%"

            // Paint text and position
            linePaint.reset()
            linePaint.color = Color.BLACK
            linePaint.style = Style.FILL
            linePaint.textSize = 16f * density

            // Rows start at the frame bottom and rise one text size each; six 16-unit rows fit
            // inside the 99-unit box.
            val margin = 3 * density
            var getY = frameHeight - margin
            for (i in 0..5) {
                canvas.drawText(labels[i], 0, labels[i].length, viewX + margin, getY, linePaint)
                linePaint.getTextBounds(readings[i], 0, readings[i].length, bounds)
                canvas.drawText(readings[i], 0, readings[i].length, viewX+viewWidth-margin-bounds.width(), getY, linePaint)
                getY -= (linePaint.textSize)
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // touchX is only set on move, so a tap without movement shows no marker, and lifting the
        // finger or a cancelled gesture removes it. Returning true keeps move events coming.
        when (event?.action) {
            MotionEvent.ACTION_MOVE -> touchX = event?.x
            MotionEvent.ACTION_CANCEL -> touchX = null
            MotionEvent.ACTION_UP -> touchX = null
        }
        performClick()
        return true
    }

    override fun performClick(): Boolean {
        // Each touch event forces a redraw so the marker follows touchX.
        invalidate()
        return super.performClick()
    }
}
