/*
 * Draws a line chart of up to four series, each an array of integer samples where -1000 marks a
 * gap, with a grid, axis labels, a header, a legend and a touch readout. onDraw works out margins
 * from the view size and moves the canvas origin to the frame's top-left corner. It then draws the
 * grid, which sets offsetGridWidth, and picks a y range and zero line in findOutMaxValue. It then
 * draws the labels, the four series, the cursor and the legend. The y range always puts zero on
 * one of the five quarter lines, and columnYPoint maps values with that same range. Time labels
 * come from getPointDate, counted from the last valid sample of the first series. A touch move
 * stores touchX, and performClick redraws the view.
 */
package com.bralevo.deviceTD120W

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

class TD120WifiChartView : View {
    /**
     * Marks a missing sample. drawLine breaks the path at it, findMinValue skips it and the
     * readout shows "N.A." for it.
     */
    val invalidValue = -1000

    private var linePaint = Paint()
    private var bounds = Rect() // Set rectangle to zero


    private var canvasWidth = 0f  // Width
    private var canvasHeight = 0f // Height
    private var leftMargin = 0f
    private var topMargin = 0f
    private var rightMargin = 0f
    private var bottomMargin = 0f
    private var frameWidth = 0f
    private var frameHeight = 0f
    /**
     * Scale factor taken from the system display's horizontal dpi over 160. All sizes below are
     * multiplied by it.
     */
    private val density = Resources.getSystem().displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT
    /**
     * Half a column width, set by drawFrame. Horizontal grid lines reach this far past both sides
     * of the frame, and y labels are placed left of that overhang.
     */
    private var offsetGridWidth = 0f
    private var labelSize = 0f
    /**
     * Raw x of the latest move in untranslated view coordinates, or null when no cursor is shown.
     */
    private var touchX: Float? = null
    /**
     * Top and bottom of the y axis. They are set on every draw by findOutMaxValue and read by
     * drawLabel and columnYPoint.
     */
    private var maxValue = 0
    private var minValue = 0
    /**
     * Number of quarter lines, counted up from the frame bottom, at which zero sits. The value 4
     * means zero is at the top and every value is non-positive.
     */
    private var originLine = 0
    private var path = Path()
    /**
     * A value of 0 shows ℃ in the header and readout. Any other value shows ℉.
     */
    var temperatureUnit = 0
        set(value) {
            field = value
        }
    /**
     * Passed to getPointDate as offsetTime, where each unit moves every time label two seconds
     * earlier.
     */
    var fromLastTime = 0
    /**
     * Chooses the date format and seconds per column in getPointDate. Only the value 2 adds the
     * HSP and CSP legend entries.
     */
    var chartUnit = 0
    /**
     * Sample arrays indexed by column. The first is drawn solid green and also sets the x scale
     * and time labels. The second is dashed red and the third dashed blue, and the readout shows
     * them as HSP and CSP. The readout indexes all of them with a column of the first, so the
     * others need at least as many entries.
     */
    lateinit var drawPoint1st : IntArray
    lateinit var drawPoint2st : IntArray
    lateinit var drawPoint3st : IntArray
    lateinit var drawPoint4st : IntArray
    val defaultArray : IntArray = IntArray(201){invalidValue}

    /**
     * Shown after "Time Scale: " in the header, right-aligned next to the circle mark.
     */
    var scaleText = "100Min"

    /**
     * All four series start with 201 invalid samples, so an empty chart draws no lines and falls
     * into the default 0..100 range.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        drawPoint1st = IntArray(201) {invalidValue}
        drawPoint2st = IntArray(201) {invalidValue}
        drawPoint3st = IntArray(201) {invalidValue}
        drawPoint4st = IntArray(201) {invalidValue}
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (canvas != null) {
            canvasWidth = this.width.toFloat()  // Width
            canvasHeight = this.height.toFloat() // Height

            // Example: a 600 px tall view gets a 100 px top margin for the header and a 150 px
            // bottom margin for x labels and legend, leaving a 350 px frame.
            topMargin = canvasHeight / 6
            bottomMargin = canvasHeight / 4
            leftMargin = 60 * density
            rightMargin = 50 * density
            frameWidth = canvasWidth - leftMargin - rightMargin // frame size of the Y & X axis
            frameHeight = canvasHeight - topMargin - bottomMargin  // frame size of the Y & X axis
            labelSize = 11 * density

            // From here on, (0,0) is the frame's top-left corner. Negative coordinates land in the
            // left or top margin.
            canvas.translate(leftMargin, topMargin) // canvas starts at new (x,y) position

            // Order matters. drawFrame sets offsetGridWidth, which drawLabel uses to place text.
            // findOutMaxValue sets the range and origin that the labels and columnYPoint need.
            drawFrame(canvas)
            findOutMaxValue()
            drawLabel(canvas)
            for (i in 0..3) {
                drawLine(canvas, i)
            }

            // Drawn after the series so the cursor line and readout box sit on top of them.
            validTouchView(canvas)
            drawAnnotation(canvas, chartUnit)
        }

    }

    /**
     * maxOrNull does not skip invalid samples, so an all-invalid series yields -1000. The clamp
     * below lifts that to 0. The fill of 100 only survives for an empty array.
     */
    private fun findOutMaxValue() {
        var yMax = arrayOfNulls<Int>(4)
        yMax.fill(100)
        var yMin = arrayOf(0, 0, 0, 0)
        val maxValue = drawPoint1st.maxOrNull()
        if (maxValue != null) {
            yMax[0] = maxValue
        }
        val maxValue2 = drawPoint2st.maxOrNull()
        if (maxValue2 != null) {
            yMax[1] = maxValue2
        }
        val maxValue3 = drawPoint3st.maxOrNull()
        if (maxValue3 != null) {
            yMax[2] = maxValue3
        }
        val maxValue4 = drawPoint4st.maxOrNull()
        if (maxValue4 != null) {
            yMax[3] = maxValue4
        }

        yMin[0] = findMinValue(drawPoint1st)
        yMin[1] = findMinValue(drawPoint2st)
        yMin[2] = findMinValue(drawPoint3st)
        yMin[3] = findMinValue(drawPoint4st)

        var mmax = yMax.filterNotNull().maxOrNull() ?: 0
        mmax = if (mmax > 0) mmax else 0
        // Each per-series minimum is already at most 0, so this returns the deepest one.
        val mmin = findMinValue(yMin.toIntArray())

        // Example with all values non-negative: a peak of 250 gives 100*(2+1)=300. A peak of 300
        // gives 400. Any peak up to 100 gives 100.
        if (mmin >= 0) {
            this.maxValue = run {
                if (mmax > 100)
                    100 * ((mmax / 100) + 1)
                else
                    100
            }
            this.minValue = 0
            this.originLine = 0
        } else if (mmax <= 0) {
            this.maxValue = 0
            // Integer division truncates toward zero. A minimum of -150 gives (-1-1)*100=-200, and
            // -200 gives -300, so the bottom is always at least 100 below the deepest value.
            this.minValue = ((mmin / 100) - 1) * 100
            this.originLine = 4
        } else {
            // mmin is below zero in this branch, so the division is safe. The integer ratio picks
            // how many of the four quarters sit above zero.
            val intervalRatio = abs(mmax) / abs(mmin)
            when (intervalRatio) {
                // The peak is smaller than the trough, so one quarter is above zero and three are
                // below. Example: peak 40 and trough -200 give max 50, which is then widened to
                // (200/75+1)*25=75, so min is -225.
                0 -> {
                    this.maxValue = mmax / 25 + 1
                    this.maxValue *= 25
                    // A trough deeper than three quarters widens the quarters so that it stays in
                    // the frame.
                    if (mmin < 0 - this.maxValue * 3) this.maxValue = ((0 - mmin) / 75 + 1) * 25
                    this.minValue = 0 - this.maxValue * 3
                    this.originLine = 3
                }

                // The peak is one to under three times the trough, so the axis is symmetric.
                // Example: 120 and -80 give max (2+1)*50=150 and min -150. A ratio of at least 1
                // guarantees the trough fits.
                1, 2 -> {
                    this.maxValue = mmax / 50 + 1
                    this.maxValue *= 50
                    this.minValue = 0 - this.maxValue
                    this.originLine = 2
                }

                else -> {
                    this.maxValue = mmax / 75 + 1
                    this.maxValue *= 75
                    this.minValue = 0 - this.maxValue / 3
                    this.originLine = 1
                }
            }
        }
    }

    /**
     * Starts at 0, so the result is never positive. An empty or all-invalid array gives 0.
     */
    private fun findMinValue(ary: IntArray): Int {
        var result = 0
        for (i in ary) {
            if (i != invalidValue) {
                if (result > i) result = i
            }
        }
        return result
    }

    private fun drawLabel(canvas: Canvas) {
        linePaint.reset()
        linePaint.color = Color.WHITE
        linePaint.textSize = labelSize
        linePaint.textSize = 14 * density
        val yLabelMargin = 30 * density
        val unitXOffset = 10 * density
        val labelOffset = 8 * density
        Log.i("dateTest", fromLastTime.toString())
//        Labeling X-Axis
        for (i in 0..6) {
            val x =
                this.frameWidth / 6 * i
            // Sample index under each vertical grid line. For 201 samples these are 0, 33, 66,
            // 100, 133, 166 and 200.
            val label = getPointDate((drawPoint1st.size - 1) * i / 6, fromLastTime, chartUnit, drawPoint1st)
            linePaint.getTextBounds(label, 0, label.length, bounds)
            canvas.drawText(
                label,
                x - bounds.width() / 2.toFloat(),
                this.frameHeight + bounds.height() + labelOffset,
                linePaint
            )
        }
//        Labeling Y-Axis
        for (i in 0..4) {
            val y =
                this.frameHeight / 4 * i
            // Labels fall on the quarter lines, which is every other grid line. With zero above
            // the bottom, the step is maxValue over the quarters above zero: originLine 1 and max
            // 375 give 375, 250, 125, 0, -125. Otherwise the step is minValue/4: min -300 gives 0,
            // -75 … -300.
            val labelValue = when (originLine) {
                0, 1, 2, 3 -> {
                    val a: Int = 4 - originLine
                    val b: Int = maxValue / a * (a - i)
                    b
                }

                else -> {
                    val a: Int = minValue / 4
                    val b: Int = a * i
                    b
                }
            }
            val label = labelValue.toString()
            linePaint.getTextBounds(label, 0, label.length, bounds)
            canvas.drawText(
                label,
                0 - bounds.width() - offsetGridWidth - labelOffset,
                y + bounds.height() / 2.toFloat(),
                linePaint
            )
        }
//        Unit
        linePaint.color = Color.WHITE
        linePaint.textSize = 18 * density
        val unitText = if (this.temperatureUnit == 0) "Unit: ℃" else "Unit: ℉"
        linePaint.getTextBounds(unitText, 0, unitText.length, bounds)
        // Centred on the frame's left edge, yLabelMargin above the frame top.
        canvas.drawText(
            unitText,
            0 - bounds.width().toFloat() / 2,
            0 - yLabelMargin + bounds.height() / 2.toFloat(),
            linePaint
        )
//        Scale
        val markText = "Time Scale: $scaleText"
        linePaint.getTextBounds(markText, 0, markText.length, bounds)
        canvas.drawText(
            markText,
            this.frameWidth + offsetGridWidth - unitXOffset * 2 - bounds.width() - 17 * density,
            0 - yLabelMargin + bounds.height() / 2.toFloat(),
            linePaint
        )

//        Draw Circle
        linePaint.style = Paint.Style.STROKE
        linePaint.strokeWidth = 2 * density
        // Circle in the header's right corner, centred on the right end of the grid lines minus
        // two radii.
        val cX =
            this.frameWidth + offsetGridWidth - unitXOffset * 2
        val cY = 0 - yLabelMargin
        val r = unitXOffset
        canvas.drawCircle(cX, cY, r, linePaint)
//        Draw Tick
        val crossMarkOffset = 6 * density
        // The two strokes start 6 units either side of the centre, slightly above it, and meet 4
        // units below it, forming a downward V inside the circle.
        canvas.drawLine(
            cX - crossMarkOffset,
            cY - 2 * density,
            cX,
            cY + 4 * density,
            linePaint
        )
        canvas.drawLine(
            cX + crossMarkOffset,
            cY - 2 * density,
            cX,
            cY + 4 * density,
            linePaint
        )

    }

    /**
     * Legend row drawn canvasHeight/9 below the frame bottom. Each label's baseline is lowered by
     * half the HSP text height so the text centres on its sample stroke.
     */
    private fun drawAnnotation(canvas: Canvas, chartUnit: Int) {
        linePaint.reset()
        val mLength = 8 * density
        val mWidth = 2 * density
        val rulerPadding = 16 * density
        linePaint.textSize = 22 * density

        val hspText = "HSP"
        linePaint.getTextBounds(hspText, 0, hspText.length, bounds)
        val hspWidth = bounds.width().toFloat()
        val hspHeight = bounds.height()

        val cspText = "CSP"
        linePaint.getTextBounds(cspText, 0, cspText.length, bounds)
        val cspWidth = bounds.width().toFloat()

        val pvText = "PV"
        linePaint.getTextBounds(pvText, 0, pvText.length, bounds)
        val pvWidth = bounds.width().toFloat()
        // Width of each sample stroke, chosen so that three strokes, three labels, three mLength
        // gaps and two paddings fill the frame width.
        val rulerWidth =
            (frameWidth - hspWidth - cspWidth - pvWidth - 3 * mLength - 2 * rulerPadding) / 3
        val mHeight = canvasHeight / 9

//        PV
        path.reset()
        // The PV entry is right-aligned: its label ends at the frame's right edge and its stroke
        // ends mLength before the label.
        path.moveTo(frameWidth - pvWidth - rulerWidth - mLength, frameHeight + mHeight)
        path.lineTo(frameWidth - pvWidth - mLength, frameHeight + mHeight)
        linePaint.setARGB(255, 25, 224, 7)
        linePaint.strokeWidth = mWidth
        linePaint.style = Paint.Style.STROKE
        canvas.drawPath(path, linePaint)
        linePaint.strokeWidth = 1 * density
        linePaint.style = Paint.Style.FILL
        canvas.drawText(
            pvText,
            0,
            pvText.length,
            frameWidth - pvWidth,
            frameHeight + mHeight + hspHeight / 2,
            linePaint
        )
        // CSP sits in the middle slot and HSP starts at the frame's left edge. Their dash and
        // colour match the third and second series in drawLine.
        if (chartUnit == 2) {
            //        CSP
            path.reset()
            path.moveTo(
                mLength + rulerPadding + hspWidth + rulerWidth,
                frameHeight + mHeight
            )
            path.lineTo(
                mLength + rulerPadding + hspWidth + 2 * rulerWidth,
                frameHeight + mHeight
            )
            linePaint.pathEffect = DashPathEffect(
                listOf(6 * density, 3 * density).toFloatArray(),
                1f
            )
            linePaint.setARGB(255, 0, 173, 238)
            linePaint.strokeWidth = mWidth
            linePaint.style = Paint.Style.STROKE
            canvas.drawPath(path, linePaint)
            linePaint.strokeWidth = 1 * density
            linePaint.style = Paint.Style.FILL
            canvas.drawText(
                cspText,
                0,
                cspText.length,
                2 * rulerWidth + 2 * mLength + rulerPadding + hspWidth,
                frameHeight + mHeight + hspHeight / 2,
                linePaint
            )
//        HSP
            path.reset()
            path.moveTo(0f, frameHeight + mHeight)
            path.lineTo(rulerWidth, frameHeight + mHeight)
            linePaint.pathEffect = DashPathEffect(
                listOf(
                    6 * density, 3 * density
                ).toFloatArray(), 1f
            )
            linePaint.setARGB(255, 255, 0, 0)
            linePaint.strokeWidth = mWidth
            linePaint.style = Paint.Style.STROKE
            canvas.drawPath(path, linePaint)
            linePaint.strokeWidth = 1 * density
            linePaint.style = Paint.Style.FILL
            canvas.drawText(
                hspText,
                0,
                hspText.length,
                mLength + rulerWidth,
                frameHeight + mHeight + hspHeight / 2,
                linePaint
            )
        }
    }

    /**
     * Draws seven vertical lines at sixths and nine horizontal lines at eighths. The horizontal
     * lines reach half a column past each side.
     */
    private fun drawFrame(canvas: Canvas) {
        linePaint.reset() // Clear(reset) the paint from the last time
        linePaint.color = ContextCompat.getColor(
            context, R.color.TD120WChartA
        ) // Set color of the paint brush
        linePaint.style = Paint.Style.STROKE // Set to Border mode
        linePaint.strokeWidth = 1 * density// Set border width for the paint brush
//        Draw grid line for x-Axis
        for (i in 0..6) {
            val x = this.frameWidth / 6 * i
            // Recomputed on every pass with the same value. drawLabel reads it afterwards.
            this.offsetGridWidth = this.frameWidth / 6 / 2
            canvas.drawLine(x, 0f, x, this.frameHeight, linePaint)
        }
//        Draw grid line for y-Axis
        for (i in 0..8) {
            val y = this.frameHeight / 8 * i
            canvas.drawLine(0 - offsetGridWidth, y, this.frameWidth + offsetGridWidth, y, linePaint)
        }
    }

    /**
     * With zero above the bottom, y is the zero line minus the value's share of the full span.
     * Example: height 400, originLine 2 and range ±150 put 75 at 400-200-100=100. With originLine
     * 4, min -300 puts -150 at y=200. The span is never zero, because every branch of
     * findOutMaxValue leaves at least 100 between max and min.
     */
    private fun columnYPoint(graphPoint: Int): Float {
        val y: Float = when (originLine) {
            0, 1, 2, 3 -> {
                val ratio = graphPoint.toFloat() / (abs(maxValue).plus(abs(minValue)))
                val y1 = frameHeight - frameHeight / 4 * originLine - ratio * frameHeight
                y1
            }

            else -> {
                val offsetY = graphPoint.toFloat() / (abs(maxValue).plus(abs(minValue))) * frameHeight
                val y1 = 0 - offsetY
                y1
            }
        }
        return y
    }

    /**
     * The result is now, minus offsetTime*2 seconds, plus (index − last valid index) columns of a
     * fixed step. Example: chartUnit 0 and index 100 with the last valid index 200 give 3000 s, or
     * 50 minutes, before that end point. The sums use Int, so offsetTime*2000 overflows once
     * offsetTime passes about 1,073,741.
     */
    fun getPointDate(index: Int, offsetTime: Int, chartUnit: Int, ary: IntArray, forceFormat: String? = null): String {
        val currentDate = Date()
        val minusDate = Date(currentDate.time - offsetTime * 1000 * 2)
        val displayFormat: SimpleDateFormat
        var dateDifference = 1
        // Index of the last valid point, or 0 when there is none
        var lastIndex = 0
        for (i in ary.size - 1 downTo 0) {
            if (ary[i] != invalidValue) {
                lastIndex = i
                break
            }
        }
        // The step per column is 30, 432 or 3024 seconds. Codes 100–102 negate it, so later
        // columns show earlier times. Any other code uses 1 second.
        when (chartUnit) {
            0 -> {
                displayFormat = SimpleDateFormat("HH:mm", Locale.US)
                dateDifference *= 30
            }
            1 -> {
                displayFormat = SimpleDateFormat("HH:mm", Locale.US)
                dateDifference *= 432
            }
            2 -> {
                displayFormat = SimpleDateFormat("MMM d", Locale.US)
                dateDifference *= 3024
            }
            100 -> {
                displayFormat = SimpleDateFormat("HH:mm", Locale.US)
                dateDifference *= -30
            }
            101 -> {
                displayFormat = SimpleDateFormat("HH:mm", Locale.US)
                dateDifference *= -432
            }
            102 -> {
                displayFormat = SimpleDateFormat("MMM d", Locale.US)
                dateDifference *= -3024
            }
            else -> {
                displayFormat = SimpleDateFormat("HH:mm", Locale.US)
            }
        }
        var format = displayFormat
        // The readout passes a forced pattern to show the date line even when the unit normally
        // shows hours.
        if (forceFormat != null) {format = SimpleDateFormat(forceFormat, Locale.US)}
        return format
            .format(Date(minusDate.time + (index - lastIndex) * dateDifference * 1000))
    }

    /**
     * Spreads the samples over size−1 intervals, so the last sample lands on the frame's right
     * edge.
     */
    private fun columnXPoint(column: Int): Float {
        val x = column *
        ((this.frameWidth / (drawPoint1st.size - 1))) // Scale the x point to frame size
        return x
    }

    /**
     * Resetting the paint clears the dash left from a previous series. The first and fourth series
     * stay solid.
     */
    private fun drawLine(canvas: Canvas, i : Int) {
        path.reset()
        linePaint.reset()
        linePaint.style = Paint.Style.STROKE  // Set to Border mode
        linePaint.strokeWidth= 2* density

        val data = when (i){
            0-> {
                linePaint.setARGB(255, 25, 224, 7)
                drawPoint1st
            }
            1-> {
                linePaint.pathEffect = DashPathEffect(
                    listOf(
                        6 * density, 3 * density
                    ).toFloatArray(), 1f
                )
                linePaint.setARGB(255, 255, 0, 0)
                drawPoint2st
            }
            2-> {
                linePaint.pathEffect = DashPathEffect(
                    listOf(
                        6 * density, 3 * density
                    ).toFloatArray(), 1f
                )
                linePaint.setARGB(255, 0, 173, 238)
                drawPoint3st
            }
            else-> {
                linePaint.setARGB(255, 0, 173, 238)
                drawPoint4st
            }
        }

        // A valid sample after a gap starts a new subpath with moveTo. A lone valid sample between
        // gaps therefore draws nothing.
        var lastInvalid = true
        for (k in 0 until  data.size) {
            if (data[k] != invalidValue) {
                if (lastInvalid) {
                    path.moveTo(columnXPoint(k), columnYPoint(data[k])) // Set the start point
                    lastInvalid = false
                } else {
                    path.lineTo(columnXPoint(k), columnYPoint(
                        data[k])) // Plot the next point
                }
            } else
                lastInvalid = true
        }
        canvas.drawPath(path, linePaint) // Draw the line according to the path defined
    }


    private fun validTouchView(canvas: Canvas) {
        if (touchX != null) {
            val floatValue = touchX!!
            val mLength = 105 * density
            val mHeight = 83 * density
            val pendX: Float
            // Used when the touch lies right of every column.
            var columnNumber = drawPoint1st.size - 1
            pendX =
                run loop@{
                    drawPoint1st.forEachIndexed { index, _ ->
                        if (floatValue < columnXPoint(index) + leftMargin) {
                            columnNumber = index
                            return@loop columnXPoint(index)
                        }
                    }
                    columnXPoint(columnNumber)
                }
//            Draw Axis
            linePaint.reset()
            linePaint.style = Paint.Style.STROKE
            linePaint.strokeWidth = 2 * density
            linePaint.color = Color.WHITE
            canvas.drawLine(
                pendX,
                0f,
                pendX, frameHeight,
                linePaint
            )

            // The box goes to the half away from the cursor: left when the cursor is right of the
            // middle column, otherwise flush with the right edge.
            val rectX = if (pendX > columnXPoint(drawPoint1st.size / 2)) 0f else frameWidth - mLength
            linePaint.reset()
            linePaint.setARGB(220, 255, 255, 255)
            linePaint.style = Paint.Style.FILL
            path.reset()
            path.moveTo(rectX, frameHeight)
            path.lineTo(rectX, frameHeight - mHeight)
            path.lineTo(rectX + mLength, frameHeight - mHeight)
            path.lineTo(rectX + mLength, frameHeight)
            path.close() // Close the path and automatically form a complete rectangle
            canvas.drawPath(path, linePaint)
            val textLineNumber = 5

            val itemArray = arrayOf(
                "CSP:",
                "HSP:",
                "Temp:",
                "Time:",
                "Date:",
            )
            val dataArray: Array<String> = arrayOf(
                "Date",
                "Time",
                "Temp",
                "HSP",
                "CSP"
            )
            val tempUnit = if (this.temperatureUnit == 0) "℃" else "℉"
            // Both time lines use the first series' last valid index, so they match the x-axis
            // labels.
            dataArray[4] = getPointDate(columnNumber, fromLastTime, chartUnit, drawPoint1st, forceFormat = "MMM d")
            dataArray[3] = getPointDate(columnNumber, fromLastTime, chartUnit, drawPoint1st)
            dataArray[2] = if (drawPoint1st[columnNumber] == invalidValue) "N.A." else drawPoint1st[columnNumber].toString() + tempUnit
            dataArray[1] = if (drawPoint2st[columnNumber] == invalidValue) "N.A." else drawPoint2st[columnNumber].toString() + tempUnit
            dataArray[0] = if (drawPoint3st[columnNumber] == invalidValue) "N.A." else drawPoint3st[columnNumber].toString() + tempUnit
            linePaint.reset()
            linePaint.color = Color.BLACK
            linePaint.style = Paint.Style.FILL
            var pendY = frameHeight
            val textUnitMargin = 3 * density
//            Draw the labels with their values
            pendY -= textUnitMargin
            linePaint.textSize = 16 * density
            // Lines are drawn from the bottom up, 16 units apart. itemArray[k] pairs with
            // dataArray[k], so CSP from the third series is lowest and the date is on top.
            for (k in 0 until textLineNumber) {
                canvas.drawText(
                    itemArray[k],
                    0,
                    itemArray[k].length,
                    rectX + textUnitMargin,
                    pendY,
                    linePaint
                )
                linePaint.getTextBounds(dataArray[k], 0, dataArray[k].length, bounds)
                // Values are right-aligned to the box's right inner edge.
                canvas.drawText(
                    dataArray[k],
                    0,
                    dataArray[k].length,
                    rectX + mLength - textUnitMargin - bounds.width(),
                    pendY,
                    linePaint
                )
                pendY -= 16 * density
            }

        }
    }

    /**
     * Always returns true so the view keeps receiving the rest of the gesture.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        super.onTouchEvent(event)
        // touchX is set only on MOVE, so a plain tap shows no cursor. UP and CANCEL clear it.
        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
            }

            MotionEvent.ACTION_MOVE -> {
                touchX = event.x
            }

            MotionEvent.ACTION_UP -> {
                touchX = null
            }

            MotionEvent.ACTION_CANCEL -> {
                touchX = null
            }

            else -> {
            }
        }
        // Called for every event, so each one redraws the view. A click listener set on this view
        // would also run for each of them.
        performClick()
        return true
    }

    override fun performClick(): Boolean {
        // Redraws so the cursor follows touchX or disappears once it is cleared.
        invalidate()
        return super.performClick()
    }
}
