/*
 * Shows live readings and a temperature chart for one device, the element at primeDeviceNo in the
 * activity's EquipmentViewModel, and sends that device pass-through commands through
 * MainActivity's request queue. onCreate pads the device's fifteen point lists, and onResume draws
 * the cached parameters and then starts a Timer whose 2-second ticks run autoRefresh. autoRefresh
 * steps through a 31-tick cycle that either queues a request, starts a chart download through
 * actionSendChartRenew and getChartData, or does nothing. While a download is running,
 * chartRefreshing pauses that cycle. renewSummaryUI copies the parameters array into the views,
 * checks the alarm code and always ends with renewChart, which joins three generations of points
 * per series. configurationSettingModel and chooseMenuParameter turn numeric IDs into
 * settings-menu items, and taps on the output bar, lid indicator and alarm snack bar each send
 * their own command.
 */
package com.bralevo.deviceWSD1500H

import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bralevo.Enum.ConfirmAction
import com.bralevo.Enum.DisplayMode
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.MainActivity
import com.bralevo.Model.DeviceMenuParameter
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.Model.RequestParam
import com.bralevo.R
import com.bralevo.database.DeviceEntity
import com.bralevo.deviceDev2615.Dev2615openLidView
import com.bralevo.viewmodel.EquipmentViewModel
import com.google.android.material.snackbar.Snackbar
import java.util.Timer
import java.util.TimerTask
import kotlin.jvm.internal.Ref

class WSD1500HFragment : Fragment() {
    /**
     * Taken from ViewModelProvider(activity), so it is the activity-scoped instance that other
     * screens of the same activity share; deviceArrayList and primeDeviceNo select the device this
     * screen works on. It is set only in onCreate, and only when an activity is attached.
     */
    internal lateinit var mViewModel: EquipmentViewModel
    /**
     * Built anew by addTimer on every onResume and cancelled in onPause; a cancelled
     * java.util.Timer cannot accept new tasks, so no instance is used across a pause.
     */
    private lateinit var timer: Timer
    /**
     * The element at deviceArrayList[primeDeviceNo], assigned at the end of onCreate. If the
     * lookup there fails, it stays unset, and setToolBar and renewSummaryUI catch the resulting
     * UninitializedPropertyAccessException and leave the screen. Several methods read the same
     * element again through mViewModel instead of this field.
     */
    internal lateinit var deviceEntity: DeviceEntity

    private var mainFragmentLayout: View? = null
    private var plotContainer: View? = null
    private var summaryContainer: View? = null

    private var plotTitle: TextView? = null
    private var summaryTitle: TextView? = null
    private var summaryPlotBar: ImageView? = null

    private var openLidDetectionView: Dev2615openLidView? = null
    private var outPutBar: WSD1500HoutPutBar? = null
    private var pitTextView: TextView? = null
    private var foodTextView: TextView? = null
    private var extraProbeText: TextView? = null

    private var totalRunTimeTextView: TextView? = null
    private var relayActionTextView: TextView? = null
    private var sv1TextView: TextView? = null
    private var sv2TextView: TextView? = null
    private var outTextView: TextView? = null

    private var stepTextView: TextView? = null
    private var stepTimeTextView: TextView? = null

    private var stepLabel: TextView? = null
    private var stepTimeLabel: TextView? = null

    private var multiStepProgramTextView: TextView? = null
    private var fanImageView: ImageView? = null

    private var touchView: View? = null

    /**
     * Holds the five drawPoint arrays and the scale settings that renewChart writes before each
     * redraw.
     */
    internal var plotView: WSD1500HplotView? = null

    /**
     * alarmFxn replaces this with a new snack bar each time a new non-zero alarm code appears; the
     * one built in onViewCreated carries placeholder text.
     */
    internal lateinit var snackBar: Snackbar
    /**
     * Last alarm code recorded by alarmFxn. While it is above zero, every autoRefresh tick that
     * gets past the chartRefreshing check plays the alarm tone.
     */
    internal var lastAlarm: Int = 0
    /** The alarm tone's generator: one for the screen, released with its view. */
    private var toneGenerator: ToneGenerator? = null

    /**
     * Set when the plot tab starts a chart fetch. The next autoRefresh tick that gets past the
     * chartRefreshing check clears it and restarts the tick cycle at 0.
     */
    internal var manualRefreshing: Boolean = false
    /**
     * Set only by getChartData; the comment there says what it blocks and when it is cleared.
     */
    internal var chartRefreshing: Boolean = false

    /**
     * Position in autoRefresh's cycle of 31 values, 0 to 30. Starting at 100 means the first
     * increment gives 101, which wraps to 0, so the very first tick queues a request instead of
     * fetching the chart.
     */
    private var refreshTick: Int = 100

    /**
     * Sends one pass-through command that carries a manual output value and the device password,
     * each split by /256 and %256 into a high and a low byte. For outCount 300 the pair is 1, 44,
     * and a password of 1234 gives 4, 210. Taps on the output bar give 0 to 100, so the high
     * output byte is then 0. With a host that is not MainActivity, the as? cast yields null and
     * nothing is sent.
     */
    internal fun changeOutputInManualMode(outCount: Int) {
        val byte13 = outCount % 256
        val byte12 = outCount / 256

        val passwordByte1 = deviceEntity.deviceInfo.devicePassword.toInt() % 256
        val passwordByte0 = deviceEntity.deviceInfo.devicePassword.toInt() / 256

        val param = RequestParam()
        // The request's deviceInfo is read from the ViewModel at call time, while the password
        // bytes come from the deviceEntity field.
        param.deviceInfo = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo
        // The computed bytes fill positions 4–5 (output, high byte first) and 6–7 (password, high
        // byte first) of this twelve-entry list; every other entry is fixed.
        param.list = arrayListOf(187, 32, 0, 0, byte12, byte13, passwordByte0, passwordByte1, 0, 0, 68, 68)
        param.handlePassThrough = ChangeOutputInManualModeLambda

        (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)
    }

    /**
     * Binds the ViewModel, then makes sure each of the device's point lists holds something. An
     * empty list gets 101 NO_SAMPLE entries; a non-empty one is kept as it is, whatever its
     * length. renewChart reads indices 0 to 100 of every list, so this padding is what lets a
     * device with no history be drawn.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        activity?.let {
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }

        try {
            val currentDevice: DeviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

            // One 101-entry placeholder array; each toList() call makes a separate list, so the
            // padded lists never share storage.
            val emptyArray2 = IntArray(101){EquipmentViewModel.NO_SAMPLE}
            if (currentDevice.graphPoints.isEmpty()) {
                currentDevice.graphPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.setPoints.isEmpty()) {
                currentDevice.setPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.graphPoints_v2.isEmpty()) {
                currentDevice.graphPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.setPoints_v2.isEmpty()) {
                currentDevice.setPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.outPoint.isEmpty()) {
                currentDevice.outPoint.addAll(emptyArray2.toList())
            }

            if (currentDevice.lastGraphPoints.isEmpty()) {
                currentDevice.lastGraphPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.lastSetPoints.isEmpty()) {
                currentDevice.lastSetPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.lastGraphPoints_v2.isEmpty()) {
                currentDevice.lastGraphPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.lastSetPoints_v2.isEmpty()) {
                currentDevice.lastSetPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.lastOutPoint.isEmpty()) {
                currentDevice.lastOutPoint.addAll(emptyArray2.toList())
            }

            if (currentDevice.last2GraphPoints.isEmpty()) {
                currentDevice.last2GraphPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.last2SetPoints.isEmpty()) {
                currentDevice.last2SetPoints.addAll(emptyArray2.toList())
            }

            if (currentDevice.last2GraphPoints_v2.isEmpty()) {
                currentDevice.last2GraphPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.last2SetPoints_v2.isEmpty()) {
                currentDevice.last2SetPoints_v2.addAll(emptyArray2.toList())
            }

            if (currentDevice.last2OutPoint.isEmpty()) {
                currentDevice.last2OutPoint.addAll(emptyArray2.toList())
            }

            // Assigned last; if the lookup at the top of the try threw, this line is skipped and
            // deviceEntity stays uninitialized.
            deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

        } catch (e: IndexOutOfBoundsException) {
            // An out-of-range primeDeviceNo leaves the screen through onBackPressed. The later
            // lifecycle methods that read deviceEntity catch the unset field on their own.
            e.printStackTrace()
            activity?.onBackPressed()
        }
    }

    /**
     * Inflates the layout, sets up the toolbar and stores each view reference in the nullable
     * fields. A layout without one of these IDs leaves its field null, and most later uses go
     * through ?. so that update is skipped. mainFragmentLayout is the exception, because
     * onViewCreated and alarmFxn dereference it with !!.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_wsd1500_h, container, false)

        try {
            // setToolBar reads deviceEntity.deviceInfo.alias, so it throws when onCreate could not
            // set deviceEntity; the catch leaves the screen but still lets the inflated view be
            // returned.
            setToolBar(view)

        } catch (e: UninitializedPropertyAccessException) {
            e.printStackTrace()
            activity?.onBackPressed()
        }

        pitTextView = view.findViewById<TextView>(R.id.SYL2615_Pit_textView)
        foodTextView = view.findViewById<TextView>(R.id.SYL2615_Food_textView)

        totalRunTimeTextView = view.findViewById<TextView>(R.id.textValue_totalRunTime)
        multiStepProgramTextView = view.findViewById<TextView>(R.id.textValue_multiStepProgram)
        relayActionTextView = view.findViewById<TextView>(R.id.textValue_controlMode)

        openLidDetectionView = view.findViewById<Dev2615openLidView>(R.id.custom_openLid)
        stepTextView = view.findViewById<TextView>(R.id.textValue_step)
        stepTimeTextView = view.findViewById<TextView>(R.id.textValue_stepTime)

        stepLabel = view.findViewById<TextView>(R.id.stepLabel)
        stepTimeLabel = view.findViewById<TextView>(R.id.stepTimeLabel)

        sv1TextView = view.findViewById<TextView>(R.id.SYL2615_setValue1)
        sv2TextView = view.findViewById<TextView>(R.id.SYL2615_setValue2)
        outTextView = view.findViewById<TextView>(R.id.textValue_out)
        outPutBar = view.findViewById<WSD1500HoutPutBar>(R.id.SYL2615_outPutBar)

        fanImageView = view.findViewById<ImageView>(R.id.imageFan)

        summaryPlotBar = view.findViewById<ImageView>(R.id.SYL2615_SummaryBar)
        summaryTitle = view.findViewById<TextView>(R.id.SYL2615_bar_text_summary)
        plotTitle = view.findViewById<TextView>(R.id.SYL2615_bar_text_plot)

        plotContainer = view.findViewById<View>(R.id.SYL2615_ChartContainer)
        summaryContainer = view.findViewById<View>(R.id.SYL2615_LabelContainer)


        touchView = view.findViewById<View>(R.id.touch_scale)

        plotView = view.findViewById<WSD1500HplotView>(R.id.chartView)

        mainFragmentLayout = view.findViewById(R.id.mainFragment_layout)

        extraProbeText = view.findViewById<TextView>(R.id.WSD1500H_Probe3_textView)

        return view
    }

    /**
     * Wires the touch handlers once the view references exist: the output bar, the lid indicator,
     * the summary/plot switch bar, the chart-range area and the initial snack bar with its Mute
     * action.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        outPutBar?.let { bar ->
            // a tap on the output bar sets the manual output to the tapped position
            bar.setOnTouchListener { v, event ->
                if (event.action == MotionEvent.ACTION_UP && bar.width > 0 && event.x >= 0f && event.x <= bar.width) {
                    // Converts the release position to 0–100. On a 300 px bar, a release at x =
                    // 150 sends 50. The width check keeps the division off zero, and a release
                    // dragged past either end sends nothing.
                    changeOutputInManualMode((event.x / bar.width * 100).toInt())
                }
                // performClick keeps click handling for accessibility. Returning true for every
                // event consumes the whole touch stream, so the bar gets no other touch handling.
                v.performClick()
                true
            }
        }

        openLidDetectionView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Only lid state 1 reacts. renewSummaryUI sets openLid from parameters[14], so in
                // states 0, 2 and 3 a click does nothing.
                if (openLidDetectionView != null && openLidDetectionView!!.openLid == 1) {
                    touchDetectedView()
                }
            }
        })

        summaryPlotBar?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent?): Boolean {
                if (event?.action == MotionEvent.ACTION_UP && v != null) {
                    // The bar is split at its middle: on a 400 px wide bar, a release at x = 250
                    // shows the plot and one at x = 150 shows the summary. Only ACTION_UP
                    // switches, but every event is consumed.
                    if (event.x > v.width / 2) {
                        summaryPlotBar?.setImageResource(R.drawable.image_syl2615_plot)
                        summaryTitle?.setTextColor(Color.argb(255, 121, 145, 130))
                        plotTitle?.setTextColor(Color.argb(255, 88, 165, 128))
                        summaryContainer?.visibility = View.INVISIBLE
                        plotContainer?.visibility = View.VISIBLE

                        // The max is exactly -1000 only when every current pit point is still the
                        // onCreate placeholder. Then the points are fetched from the device first,
                        // and renewChart runs when the fifteenth block arrives. An empty list gives
                        // null and goes straight to renewChart.
                        val emptyCheck: Int? = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].graphPoints.maxOrNull()
                        if (emptyCheck != null && emptyCheck == EquipmentViewModel.NO_SAMPLE) {
                            Toast.makeText(context, "Refreshing...", Toast.LENGTH_SHORT).show()
                            actionSendChartRenew()
                            // Set after the fetch has started. While chartRefreshing is true,
                            // autoRefresh returns before it looks at this flag. The first tick
                            // after the download ends clears the flag and sets refreshTick to 0,
                            // so a request goes out at once and the next scheduled chart fetch
                            // comes two ticks later, at tick 2.
                            manualRefreshing = true
                        } else {
                            // The current list holds real points, so the chart is redrawn from
                            // cached data without any request.
                            renewChart()
                        }
                    } else {
                        summaryPlotBar?.setImageResource(R.drawable.image_syl2615_summary)
                        plotTitle?.setTextColor(Color.argb(255, 121, 145, 130))
                        summaryTitle?.setTextColor(Color.argb(255, 88, 165, 128))
                        plotContainer?.visibility = View.INVISIBLE
                        summaryContainer?.visibility = View.VISIBLE
                    }
                }

                v?.performClick()
                return true
            }

        })

        // Opens the chart-range popup; the choice rewrites parameters[3] and redraws.
        touchView?.setOnClickListener {
            selectTouchMenu()
        }

        // No show() follows this one; alarmFxn builds and shows its own snack bar.
        // mainFragmentLayout!! requires the layout to contain mainFragment_layout.
        snackBar = Snackbar.make(mainFragmentLayout!!, "snack bar alarm", Snackbar.LENGTH_INDEFINITE)
        snackBar.setAction("Mute") {
            muteAction()
        }

    }

    /**
     * Releases the tone generator together with the view; if an alarm is still active after the
     * view is rebuilt, autoRefresh creates a new one. The bars are then animated back from the
     * toolbar colour to LightGray, the reverse of adaptToolbarColor. The hard cast requires
     * MainActivity as host.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        toneGenerator?.release()
        toneGenerator = null
        (activity as MainActivity).tintSystemBarsAnimation(R.color.TD120WToolBarBackground,
                R.color.LightGray, TintSystemBarBackgroundColor.ANIMATION_FAST)
    }

    /**
     * Shows the cached parameters at once, so the screen is filled before the Timer's first tick
     * 500 ms later.
     */
    override fun onResume() {
        super.onResume()
        renewSummaryUI()
        addTimer()
    }

    override fun onPause() {
        super.onPause()
        // cancel stops future runs, letting a run already in progress finish, and purge drops the
        // cancelled task. onResume then starts a new Timer rather than reusing this one.
        timer.cancel()
        timer.purge()
        Log.i("TD120WTimerToggle", "timer Cancel")
    }

    /**
     * Schedules autoRefresh on the Timer's own background thread, first after 500 ms and then
     * every 2000 ms, so one full 31-value cycle takes 62 seconds when no download pauses it. Each
     * call creates a Timer that only onPause's cancel, through this field, stops.
     */
    private fun addTimer() {
        timer = Timer()
        val timerTask: TimerTask = object : TimerTask() {
            override fun run() {
                Log.i("Dev2615TimerToggle", "timer toggle")
                autoRefresh()
            }
        }


        timer.schedule(timerTask, 500, 2000)
        Log.i("Dev2615TimerToggle", "timer Start")
    }

    /**
     * Shows a popup anchored on touchView. Its menu resource depends on the range in
     * parameters[17]: values 1 to 4 pick chart_0 to chart_3, and any other value picks chart_4.
     */
    private fun selectTouchMenu() {
        val popupMenu = PopupMenu(activity, touchView)
        val chartRange: Int = deviceEntity.deviceInfo.parameters[17].toInt()
        val chartMenuRes = when(chartRange) {
            1 -> R.menu.menu_wsd1500h_chart_0
            2 -> R.menu.menu_wsd1500h_chart_1
            3 -> R.menu.menu_wsd1500h_chart_2
            4 -> R.menu.menu_wsd1500h_chart_3
            else -> R.menu.menu_wsd1500h_chart_4

        }

        popupMenu.menuInflater.inflate(chartMenuRes, popupMenu.menu)

        popupMenu.setOnMenuItemClickListener(object : PopupMenu.OnMenuItemClickListener {
            override fun onMenuItemClick(item: MenuItem): Boolean {

                // The choice is written into the ViewModel's device, so renewChart sees it at
                // once; nothing is sent to the device here.
                val currentDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

                // chart_first sets parameters[3] to 0, which renewChart draws as 121 points with
                // the 2–10 hour labels. chart_second sets 1, which gives 303 points and the 5–25
                // hour labels. Any other item leaves parameters[3] as it is and still redraws.
                when (item.itemId) {
                    R.id.chart_first -> {
                        currentDevice.deviceInfo.parameters[3] = 0.0
                    }
                    R.id.chart_second -> {
                        currentDevice.deviceInfo.parameters[3] = 1.0
                    }
                }

                renewChart()

                return true
            }

        })

        popupMenu.show()

    }


    /**
     * Starts one chart download. It sets up the state that the loader and the collector share,
     * then calls the loader for the first block. It is entered only through actionSendChartRenew,
     * whose chartRefreshing check keeps two downloads from interleaving.
     */
    private fun getChartData() {
        // While this is true, autoRefresh returns at its first check and actionSendChartRenew does
        // nothing. ChartDataCollector clears it after the fifteenth block, or when a failed reply
        // finds the retries used up, so a response that never arrives stops both the status
        // polling and further chart fetches.
        chartRefreshing = true
        val chartLists: ArrayList<ChartDataChartList> = arrayListOf()
        // A counter that starts at 3 and that ChartDataCollector receives by reference, so changes
        // it makes persist from one callback to the next.
        val exportChartRefreshing = Ref.IntRef(); exportChartRefreshing.element = 3

        // The loader needs the response handler and the collector needs the loader. The handler
        // therefore goes through an ObjectRef: the loader is built holding the reference, and the
        // collector is stored into it before the first request is sent.
        val exportHandleChartList = Ref.ObjectRef<(Boolean, ArrayList<Int>) -> Unit>()
        exportHandleChartList.element = ChartDataExportHandleChartList
        // Shared by reference between the loader and the collector; it is reset to 0 right before
        // the first call, so every download starts at the first block.
        val pointIndex = Ref.IntRef()

        // requests the next block of chart points from the device
        val callbackTask = AllChartListLoader(this, pointIndex, exportHandleChartList)

        // Blocks are fetched one at a time, never in parallel. Each response is added to
        // chartLists, advances pointIndex, and only then asks for the next block. After the
        // fifteenth response the blocks go into deviceEntity and the chart is redrawn.
        exportHandleChartList.element = ChartDataCollector(this, chartLists, pointIndex, callbackTask, exportChartRefreshing)

        pointIndex.element = 0
        // Sends the first request. Everything after it runs in the response callbacks, so
        // getChartData returns before any block arrives.
        callbackTask()

    }

    /**
     * Rebuilds the chart's five series from the cached point lists and redraws. Each series joins
     * three 101-point generations (last2, last, current) into 303 entries and keeps only the
     * newest pointSize of them. It then drops leading points equal to plotView.invalidValue and
     * copies the rest into a copy of plotView.defaultArray. Callers are renewSummaryUI, the range
     * menu and the plot tab; nothing happens without a plotView.
     */
    internal fun renewChart() {

        try {
            val currentDevice: DeviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

            plotView?.let {

                // set unit for plot view
                val unitString = if (currentDevice.deviceInfo.parameters[3].toInt() == 0) {
                    if (currentDevice.deviceInfo.parameters[17].toInt() == 1) {
                        "2 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 2) {
                        "4 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 3) {
                        "6 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 4) {
                        "8 hour"
                    } else {
                        "10 hour"
                    }

                } else if (currentDevice.deviceInfo.parameters[3].toInt() == 1) {
                    if (currentDevice.deviceInfo.parameters[17].toInt() == 1) {
                        "5 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 2) {
                        "10 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 3) {
                        "15 hour"
                    } else if (currentDevice.deviceInfo.parameters[17].toInt() == 4) {
                        "20 hour"
                    } else {
                        "25 hour"
                    }
                } else {
                    "unknown"
                }

                plotView?.scaleText = unitString
                plotView?.temperatureUnit = currentDevice.deviceInfo.parameters[10].toInt()
                plotView?.fromLastTime = currentDevice.fromLastTime
                plotView?.chartUnit = currentDevice.deviceInfo.parameters[3].toInt()
                plotView?.dWellTime = currentDevice.deviceInfo.parameters[17].toInt()
                // Three generations of 101 points each: 3 × 101 = 303. With parameters[3] = 0,
                // only the newest 121 are kept.
                val highLimit = 303
                plotView?.pointSize = if (currentDevice.deviceInfo.parameters[3].toInt() == 0) 121 else highLimit

                var graphPoint1 = IntArray(highLimit){EquipmentViewModel.NO_SAMPLE}
                var graphPoint2 = IntArray(highLimit){EquipmentViewModel.NO_SAMPLE}
                var graphPoint3 = IntArray(highLimit){EquipmentViewModel.NO_SAMPLE}
                var graphPoint4 = IntArray(highLimit){EquipmentViewModel.NO_SAMPLE}
                var graphPoint5 = IntArray(highLimit){EquipmentViewModel.NO_SAMPLE}

                // Oldest on the left: last2 fills 0–100, last fills 101–201 and current fills
                // 202–302. Every list needs at least 101 entries. onCreate pads empty lists to
                // exactly that, and a shorter non-empty list throws IndexOutOfBoundsException,
                // which the outer catch logs, leaving the chart's arrays as they were.
                for (ii in 0..100) {
                    graphPoint1[ii] = currentDevice.last2GraphPoints[ii]
                    graphPoint1[ii + 101] = currentDevice.lastGraphPoints[ii]
                    graphPoint1[ii + 202] = currentDevice.graphPoints[ii]

                    graphPoint2[ii] = currentDevice.last2SetPoints[ii]
                    graphPoint2[ii + 101] = currentDevice.lastSetPoints[ii]
                    graphPoint2[ii + 202] = currentDevice.setPoints[ii]

                    graphPoint3[ii] = currentDevice.last2GraphPoints_v2[ii]
                    graphPoint3[ii + 101] = currentDevice.lastGraphPoints_v2[ii]
                    graphPoint3[ii + 202] = currentDevice.graphPoints_v2[ii]

                    graphPoint4[ii] = currentDevice.last2SetPoints_v2[ii]
                    graphPoint4[ii + 101] = currentDevice.lastSetPoints_v2[ii]
                    graphPoint4[ii + 202] = currentDevice.setPoints_v2[ii]

                    graphPoint5[ii] = currentDevice.last2OutPoint[ii]
                    graphPoint5[ii + 101] = currentDevice.lastOutPoint[ii]
                    graphPoint5[ii + 202] = currentDevice.outPoint[ii]
                }

                // With pointSize 121, the first 303 − 121 = 182 entries are reset to NO_SAMPLE, so
                // only indices 182–302 remain: the last 20 points of the previous generation and
                // all 101 current ones.
                if (plotView!!.pointSize < graphPoint1.size) {
                    for (x in 0 until graphPoint1.size - plotView!!.pointSize) {
                        graphPoint1[x] = EquipmentViewModel.NO_SAMPLE
                        graphPoint2[x] = EquipmentViewModel.NO_SAMPLE
                        graphPoint3[x] = EquipmentViewModel.NO_SAMPLE
                        graphPoint4[x] = EquipmentViewModel.NO_SAMPLE
                        graphPoint5[x] = EquipmentViewModel.NO_SAMPLE
                    }
                }

                // Finds the first index nnn whose pit value differs from plotView.invalidValue and
                // shifts all five series left by nnn, so they stay aligned point for point. Only
                // series 1 is tested. If every entry equals invalidValue, the loop ends without a
                // break and the draw arrays keep their old contents.
                for (nnn in 0 until graphPoint1.size){
                    if (graphPoint1[nnn] == plotView?.invalidValue) {
                        // skip leading invalid points
                        continue
                    }

                    val array1: MutableList<Int> = mutableListOf<Int>()
                    // Each series starts as a fresh copy of defaultArray, so positions from 303 −
                    // nnn on keep their default values. defaultArray must hold at least 303 − nnn
                    // entries, or the write below throws and the outer catch ends the redraw.
                    // Example: nnn = 182 copies 121 values into positions 0–120.
                    array1.addAll((plotView?.defaultArray ?: IntArray(0)).toList())

                    for (skp in 0 until graphPoint1.size - nnn) {
                        array1[skp] = graphPoint1[nnn + skp]
                    }

                    // toIntArray makes a separate array, so clearing and refilling array1
                    // afterwards leaves the series already handed to the view untouched.
                    plotView?.drawPoint1st = array1.toIntArray()
                    array1.clear()

                    array1.addAll((plotView?.defaultArray ?: IntArray(0)).toList())
                    for (skp in 0 until graphPoint1.size - nnn) {
                        array1[skp] = graphPoint2[nnn + skp]
                    }

                    plotView?.drawPoint2st = array1.toIntArray()
                    array1.clear()

                    array1.addAll((plotView?.defaultArray ?: IntArray(0)).toList())
                    for (skp in 0 until graphPoint1.size - nnn) {
                        array1[skp] = graphPoint3[nnn + skp]
                    }

                    plotView?.drawPoint3st = array1.toIntArray()
                    array1.clear()

                    array1.addAll((plotView?.defaultArray ?: IntArray(0)).toList())
                    for (skp in 0 until graphPoint1.size - nnn) {
                        array1[skp] = graphPoint4[nnn + skp]
                    }

                    plotView?.drawPoint4st = array1.toIntArray()
                    array1.clear()

                    array1.addAll((plotView?.defaultArray ?: IntArray(0)).toList())
                    for (skp in 0 until graphPoint1.size - nnn) {
                        array1[skp] = graphPoint5[nnn + skp]
                    }

                    plotView?.drawPoint5st = array1.toIntArray()
                    array1.clear()

                    // Only the first valid index is used; the loop exists to find it.
                    break
                }

                // Read from the deviceEntity field, while the values above come through the
                // ViewModel lookup.
                plotView?.lastPlotTime = deviceEntity.lastPlotTime

                // runOnUiThread runs the redraw at once on the main thread and posts it from any
                // other thread. With no attached activity, the arrays are updated but no redraw is
                // requested.
                activity?.runOnUiThread { it.invalidate() }

            }

        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }

    }

    /**
     * Handles a tap on the lid indicator in state 1. It sets parameters[14] to 2 locally and
     * redraws the summary, so the indicator, output colour and flame image change before the
     * device answers. It then sends a fixed pass-through command.
     */
    private fun touchDetectedView() {
        deviceEntity.deviceInfo.parameters[14] = 2.0

        activity?.runOnUiThread(object : Runnable {
            override fun run() {
                renewSummaryUI()
            }

        })

        val param = RequestParam()

        param.deviceInfo = deviceEntity.deviceInfo
        // A fixed twelve-entry command with no computed bytes, sent with deviceEntity's
        // deviceInfo.
        param.list = arrayListOf(187, 34, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
        param.handlePassThrough = WSD1500HFragmentTouchDetectedCallback

        (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)

    }

    /**
     * The single entry point for chart downloads. A call while one is running is dropped, not
     * queued, so a plot-tab request during a scheduled fetch is served by the download already
     * under way.
     */
    internal fun actionSendChartRenew() {
        if (chartRefreshing) {
            return
        }

        getChartData()
    }

    /**
     * Runs on the Timer thread every 2 seconds. While a chart download is running, the whole tick
     * is skipped, counter included. Otherwise it advances refreshTick through 0–30 and plays the
     * alarm tone if lastAlarm is set. On 13 of the 31 values it queues a pass-through request
     * whose reply goes to AutoRefreshLambda, ticks 2 and 15 start a chart download instead, and
     * the other 16 do nothing more.
     */
    private fun autoRefresh() {
        try {
            if (chartRefreshing) {
                return
            }

            // The counter wraps after 30: 30 becomes 31 and then 0, giving 31 positions per cycle.
            refreshTick++

            if (refreshTick > 30) {
                refreshTick = 0
            }

            // The tone plays on every tick that gets past the chartRefreshing check, whatever
            // refreshTick is, so an active alarm sounds every 2 seconds. The generator is created
            // on first use and kept until onDestroyView releases it.
            if (lastAlarm > 0) {
                val tg = toneGenerator ?: ToneGenerator(AudioManager.STREAM_ALARM, 1000).also { toneGenerator = it }
                tg.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD)

            }

            // Runs after the increment, so the reset to 0 applies to this very tick, and the when
            // below sends a request now.
            if (manualRefreshing) {
                manualRefreshing = false
                refreshTick = 0
            }

            // Looked up anew on every tick, so a change of primeDeviceNo is picked up; an
            // out-of-range index ends in the catch below.
            val currentDevice: DeviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

            // on these ticks the device status is requested, on 2 and 15 the chart
            when(refreshTick) {
                0, 1, 4, 6 -> { }
                8 -> { }
                10 -> { }
                13 -> { }
                17 -> { }
                19 -> { }
                22 -> { }
                25 -> { }
                27 -> { }
                29 -> { }
                // Ticks 2 and 15 are 13 ticks (26 s) apart in one direction and 18 ticks (36 s)
                // apart across the wrap, not counting time paused by downloads.
                2 -> {
                    actionSendChartRenew()
                    return
                }
                15 -> {
                    actionSendChartRenew()
                    return
                }
                else -> {
                    return
                }
            }

            val param = RequestParam()

            param.deviceInfo = currentDevice.deviceInfo
            // Fixed twelve-entry command; AutoRefreshLambda receives the device captured on this
            // tick together with the fragment.
            param.list = arrayListOf(187, 1, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
            param.handlePassThrough = AutoRefreshLambda(currentDevice, this)

            (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)

        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        } catch (e: RuntimeException) {
            e.printStackTrace()
        }
    }

    /**
     * Acts only when deviceInfo.alarm differs from lastAlarm, so an unchanged code is announced
     * once. A change to 0 only updates lastAlarm, which stops the tone in autoRefresh.
     */
    private fun alarmFxn() {
        val alarmCode = deviceEntity.deviceInfo.alarm
        if (lastAlarm != alarmCode) {
            // something change
            lastAlarm = alarmCode

            // The code is read as bit flags, lowest bit first, and only the first set bit is
            // named: 1 gives Pit High, 2 Pit Low, 4 Food High and 8 Phase End. With 6, 6 % 2 = 0
            // and 6 / 2 % 2 = 1, so Pit Low is shown. A code with none of these four bits set,
            // such as 16, shows Program End.
            if (lastAlarm > 0) {
                // alarm detected

                val alarmString: String = if (lastAlarm % 2 > 0) {
                    // smoker high alarm
                    "Pit High Alarm!"
                } else if (lastAlarm / 2 % 2 > 0) {
                    // smoker low alarm
                    "Pit Low Alarm!"
                } else if (lastAlarm / 4 % 2 > 0) {
                    "Food High Alarm!"
                } else if (lastAlarm / 8 % 2 > 0) {
                    "Phase End!"
                } else {
                    "Program End!"
                }

                // The new Snackbar replaces the field, so the field always refers to the snack bar
                // of the latest alarm.
                snackBar = Snackbar.make(mainFragmentLayout!!, alarmString, Snackbar.LENGTH_INDEFINITE)

                snackBar.setAction("Mute") {
                    muteAction()
                }

                snackBar.show()

            }

        }

    }

    /**
     * Copies deviceEntity.deviceInfo.parameters into the summary views, runs the alarm check and
     * finishes with renewChart, so every summary refresh also rebuilds the chart. It reads indices
     * up to 16 here and renewChart reads 17, so parameters must be at least that long. It changes
     * views, so it has to run on the main thread, which is why touchDetectedView posts it.
     */
    internal fun renewSummaryUI() {
        try {
            // If deviceEntity was never set, the screen is left here, before the reads below.
            outPutBar?.mode = deviceEntity.deviceInfo.parameters[13].toInt()
        } catch (e: UninitializedPropertyAccessException) {
            e.printStackTrace()
            activity?.onBackPressed()
            return
        }

        // The bar takes its mode from parameters[13], its lid state from parameters[14] and its
        // output from parameters[12], and is then redrawn once.
        outPutBar?.openLid = deviceEntity.deviceInfo.parameters[14].toInt()

        outPutBar?.outPut = deviceEntity.deviceInfo.parameters[12].toInt()
        outPutBar?.invalidate()

        // handle alarm
        alarmFxn()

        // parameters[10] selects the unit: exactly 0.0 gives ℃ and any other value ℉.
        // chooseMenuParameter's unit lambdas use the same test.
        val unitString: String = if (deviceEntity.deviceInfo.parameters[10] == 0.0) {
            "\u2103"
        } else {
            "\u2109"
        }

        val pit = deviceEntity.deviceInfo.parameters[0]
        // The value 30000.0 is shown as N.A. instead of a temperature. Other values are truncated
        // by toInt, so 225.7 shows as 225 followed by the unit.
        pitTextView?.text = if (pit == 30000.0) "N.A." else "${pit.toInt()}$unitString"

        val food = deviceEntity.deviceInfo.parameters[1]
        foodTextView?.text = if (food == 30000.0) "N.A." else "${food.toInt()}$unitString"

        val probe3 = deviceEntity.deviceInfo.parameters[15]
        extraProbeText?.text = if (probe3 == 30000.0) "N.A." else "${probe3.toInt()}$unitString"

        val setValue1 = " ${deviceEntity.deviceInfo.parameters[5].toInt()}$unitString"
        sv1TextView?.text = setValue1

        val setValue2 = deviceEntity.deviceInfo.parameters[6]
        // Set value 2 depends on parameters[8]: 0.0 shows N.A., and any other value shows
        // parameters[6].
        sv2TextView?.text = if (deviceEntity.deviceInfo.parameters[8] == 0.0) " N.A." else " ${setValue2.toInt()}$unitString"

        val outText = "${deviceEntity.deviceInfo.parameters[12].toInt()}%"
        outTextView?.text = outText

        val totalTimeParameter = deviceEntity.deviceInfo.parameters[11]
        // Both the run time and the step times go through the ViewModel's changeToTimeFormat, with
        // the parameter truncated to Int.
        val totalTimeString = "${mViewModel.changeToTimeFormat(totalTimeParameter.toInt())} (hh:mm)"
        totalRunTimeTextView?.text = totalTimeString

        val multiStepStatusCode = deviceEntity.deviceInfo.parameters[2]
        // Only the exact codes 256 and 259 name a state; every other value, 0 included, reads OFF,
        // and that text later decides the step area's colours.
        val multiStepString = when (multiStepStatusCode.toInt()) {
            256 -> { "Running" }
            259 -> { "End" }
            else -> { "OFF" }
        }
        multiStepProgramTextView?.text = multiStepString

        val programNumber: Double = deviceEntity.deviceInfo.parameters[4]

        val programTimeString = mViewModel.changeToTimeFormat(deviceEntity.deviceInfo.parameters[9].toInt())

        var titleString: String = "Step ${programNumber.toInt()}"
        var endingValue: String = programTimeString
        // parameters[8] also chooses the step's ending. 0.0 gives (Time) and shows the step time
        // against parameters[9]; any other value gives (Food Temp) with N.A. as the end. Example:
        // step 2 with parameters[8] = 0, parameters[7] = 30 and parameters[9] = 90 shows Step 2
        // (Time) and the formatted 30 and 90 joined by a slash.
        titleString += if (deviceEntity.deviceInfo.parameters[8] == 0.0) " (Time)" else {
            endingValue = "N.A."
            " (Food Temp)"
        }

        stepTextView?.text = titleString

        val stepValue = mViewModel.changeToTimeFormat(deviceEntity.deviceInfo.parameters[7].toInt())
        val stepTimeString = "$stepValue / $endingValue"
        stepTimeTextView?.text = stepTimeString

        // Only exactly 1.0 counts as On; every other value shows Off.
        if (deviceEntity.deviceInfo.parameters[16] == 1.0) {
            relayActionTextView?.text = "On"
            relayActionTextView?.setTextColor(Color.argb(255,211,25,0))
        } else {
            relayActionTextView?.text = "Off"
            relayActionTextView?.setTextColor(Color.argb(255,17,192,126))
        }

        val openState = deviceEntity.deviceInfo.parameters[14]

        // The lid state picks the indicator value, the output colour and the flame image; 0 and 2
        // look the same apart from the indicator value. Any value other than 0, 1 or 2 sets the
        // indicator to 3 and leaves the colour and image as they were.
        if (openState == 0.0) {
            openLidDetectionView?.openLid = 0
            outTextView?.setTextColor(Color.argb(255,211,25,0))
            fanImageView?.setImageResource(R.drawable.image_wsd1500h_fire_on)
        } else if (openState == 1.0) {
            openLidDetectionView?.openLid = 1
            outTextView?.setTextColor(Color.LTGRAY)
            fanImageView?.setImageResource(R.drawable.image_wsd1500h_fire_off)
        } else if (openState == 2.0) {
            openLidDetectionView?.openLid = 2
            outTextView?.setTextColor(Color.argb(255,211,25,0))
            fanImageView?.setImageResource(R.drawable.image_wsd1500h_fire_on)
        } else {
            openLidDetectionView?.openLid = 3
        }

        openLidDetectionView?.invalidate()

        // Tests the text written above, so the program state and this colouring always agree. When
        // it is OFF, the step and step-time texts written earlier are replaced with N/A.
        if (multiStepProgramTextView?.text == "OFF") {
            multiStepProgramTextView?.setTextColor(Color.LTGRAY)
            stepTextView?.setTextColor(Color.LTGRAY)
            stepTextView?.text = "N/A"
            stepTimeTextView?.setTextColor(Color.LTGRAY)
            stepTimeTextView?.text = "N/A"

            stepLabel?.setTextColor(Color.LTGRAY)
            stepTimeLabel?.setTextColor(Color.LTGRAY)


        }else{
            multiStepProgramTextView?.setTextColor(Color.argb(255,0,193,0))
            stepTextView?.setTextColor(Color.BLACK)
            stepTimeTextView?.setTextColor(Color.argb(255,67,157,214))


            stepLabel?.setTextColor(Color.BLACK)
            stepTimeLabel?.setTextColor(Color.BLACK)
        }

        // Called last, after every summary field is written; renewChart catches its own index
        // errors.
        renewChart()
    }

    /**
     * Sends a fixed twelve-entry pass-through command for the device at primeDeviceNo, with
     * MuteActionCallback handed this fragment. lastAlarm is left as it is here.
     */
    fun muteAction() {
        val param = RequestParam()
        param.deviceInfo = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo
        param.list = arrayListOf(187, 33, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
        param.handlePassThrough = MuteActionCallback(this)

        (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)

    }

    /**
     * Sets the title from the device alias, the back arrow to onBackPressed, and the detail menu
     * and its listener, then applies the colours. Because it reads deviceEntity, it throws
     * UninitializedPropertyAccessException when onCreate could not set that field, and
     * onCreateView catches it.
     */
    private fun setToolBar(v: View) {
        val toolBar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val titleTextView = toolBar.findViewById<TextView>(R.id.toolbar_title)
        titleTextView.text = deviceEntity.deviceInfo.alias
        titleTextView.setTextColor(Color.WHITE)

        toolBar.run {
            this.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
            this.setNavigationOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    activity?.onBackPressed()
                }
            })

            this.inflateMenu(R.menu.menu_syl2615_detail)
            this.popupTheme = R.style.TD120WPopupTheme
            this.setOnMenuItemClickListener(WSD1500HFragmentMenuItemListener(this@WSD1500HFragment))
            adaptToolbarColor(this, titleTextView)

        }

    }

    /**
     * Sets the toolbar background and a white title, switches the status-bar icons to white at
     * once, and animates the system bars from LightGray to the toolbar colour; onDestroyView runs
     * the reverse animation. Each cast requires a MainActivity host.
     */
    private fun adaptToolbarColor(toolbar: Toolbar, title: TextView){

        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.TD120WToolBarBackground))
        title.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.LightGray,
                R.color.TD120WToolBarBackground, TintSystemBarBackgroundColor.ANIMATION_NORMAL)

    }


    /**
     * Fills the device's settingParameterModel for one settings page chosen by title. Each section
     * is a DeviceMenuParameter built from an array of IDs passed to chooseMenuParameter, and items
     * are added in array order. A title that matches none of the three string resources builds the
     * lockDevice page.
     */
    internal fun configurationSettingModel(title: String) {
        // setup setting model
        val settingModel = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].settingParameterModel
        // sp is replaced, not appended to, so no items from a previously built page remain.
        settingModel.sp = arrayListOf()

        mViewModel.subMenuTitle = title

        if (title == getString(R.string.syl2615_cooking_profile)) {
            // cooking mode
            var stepString = "Step 1"
            var stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            // Six sections of four IDs each, where section k uses IDs 4k − 3 to 4k. For example,
            // Step 3 uses 9 to 12, which chooseMenuParameter maps to smoker temperature, ending,
            // timer and food temperature.
            val stepFirstArray = intArrayOf(1,2,3,4)
            for (item in stepFirstArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            // send to settingModel
            settingModel.sp.add(stepParameter)

            stepString = "Step 2"
            stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            val stepSecondArray = intArrayOf(5,6,7,8)
            for (item in stepSecondArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

            stepString = "Step 3"
            stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            val stepThirdArray = intArrayOf(9,10,11,12)
            for (item in stepThirdArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

            stepString = "Step 4"
            stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            val stepFourthArray = intArrayOf(13,14,15,16)
            for (item in stepFourthArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

            stepString = "Step 5"
            stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            val stepFifthArray = intArrayOf(17,18,19,20)
            for (item in stepFifthArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

            stepString = "Step 6"
            stepParameter = DeviceMenuParameter()
            stepParameter.title = stepString

            val stepLastArray = intArrayOf(21,22,23,24)
            for (item in stepLastArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

        } else if (title == getString(R.string.syl2615_control_setting)) {
            val stepParameter = DeviceMenuParameter()
            stepParameter.title = title

            // Eleven items in this order, so 44 comes between 27 and 29 and 49 between 32 and 33.
            val controlSettingArray = intArrayOf(25,26,27,44,29,30,31,32,49,33,34)
            for (item in controlSettingArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

        } else if (title == getString(R.string.syl2615_system_config)) {
            val stepParameter = DeviceMenuParameter()
            stepParameter.title = title

            // A deviceVersion at or below 1.1 gets thirteen items. Newer versions get the same
            // list with 51 and 52 inserted after 46, fifteen items in all.
            if (deviceEntity.deviceInfo.deviceVersion <= 1.1){
                // old V
                val sysConfSettingArray = intArrayOf(35,36,37,38,39,45,46,47,40,48,50,41,42)
                for (item in sysConfSettingArray) {
                    val newParameter = chooseMenuParameter(item)
                    stepParameter.parameters.add(newParameter)
                }
            } else {
                // new V
                val sysConfSettingArray = intArrayOf(35,36,37,38,39,45,46,51,52,47,40,48,50,41,42)
                for (item in sysConfSettingArray) {
                    val newParameter = chooseMenuParameter(item)
                    stepParameter.parameters.add(newParameter)
                }
            }

            settingModel.sp.add(stepParameter)

            //add setting when item select
            settingModel.addChangeItem = TempUnitSettingUpdater

        } else {
            // lock device
            val stepParameter = DeviceMenuParameter()
            // This section's title is the fixed string lockDevice, not the page title, and it
            // holds the single ID 43.
            stepParameter.title = "lockDevice"

            val lockDeviceRelayArray = intArrayOf(43 )
            for (item in lockDeviceRelayArray) {
                val newParameter = chooseMenuParameter(item)
                stepParameter.parameters.add(newParameter)
            }

            settingModel.sp.add(stepParameter)

        }

        // exportData is set on each call, so the export runs through the screen that is shown now
        settingModel.initialized = true
        settingModel.exportData = ConfigurationSettingLambda(this, title)

    }

    /**
     * Maps a numeric ID to a new DeviceMenuParameterItem. The fourth constructor argument equals
     * the ID for 1 to 24 but often differs above that: ID 44 passes 62 and ID 25 passes 26, while
     * ID 36 passes 36. Temperature items pass parameters[10] as a sixth argument and label a value
     * of 0.0 with ℃ and anything else with ℉.
     */
    internal fun chooseMenuParameter(cloudID: Int): DeviceMenuParameterItem {
        // Returned unchanged for any ID without a branch below, that is, anything under 1 or above
        // 53.
        var parameterItem = DeviceMenuParameterItem("error", 0.0, 0.0, 0, DisplayMode.HIDDEN_MODE)

        when(cloudID){
            // IDs 1 to 24 repeat one pattern for each step k: 4k − 3 is smoker temperature, 4k − 2
            // the ending criterion, 4k − 1 the timer and 4k food temperature, labelled Step k. The
            // steps share no code, so changing a range means editing all six matching branches.
            1 -> {
                // step 1 smoker setting id-1
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0, -99.0, 1, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 1 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            2 -> {
                // step 1 ending setting id-2
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 2, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 1 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // Ending labels: 0.0 reads Food Temp., any other value Full Time.
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            3 -> {
                // step 1 timer setting id-3
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 3, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 1 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            4 -> {
                // step 1 probe temp set id-4
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0,  -99.0, 4, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 1 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            5 -> {
                // step 2 smoker setting id-5
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0, -99.0, 5, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 2 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            6 -> {
                // step 2 ending setting id-6
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 6, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 2 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            7 -> {
                // step 2 timer setting id-7
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 7, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 2 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            8 -> {
                // step 2 probe temp set id-8
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0, -99.0, 8, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 2 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            9 -> {
                // step 3 smoker setting id-9
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0, -99.0, 9, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 3 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            10 -> {
                // step 3 ending setting id-10
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 10, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 3 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            11 -> {
                // step 3 timer setting id-11
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 11, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 3 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            12 -> {
                // step 3 probe temp set id-12
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0,  -99.0, 12, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 3 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            13 -> {
                // step 4 smoker setting id-13
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0,  -99.0, 13, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 4 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            14 -> {
                // step 4 ending setting id-14
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 14, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 4 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            15 -> {
                // step 4 timer setting id-15
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 15, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 4 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            16 -> {
                // step 4 probe temp set id-16
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0,  -99.0, 16, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 4 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            17 -> {
                // step 5 smoker setting id-17
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0,  -99.0, 17, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 5 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            18 -> {
                // step 5 ending setting id-18
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 18, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 5 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            19 -> {
                // step 5 timer setting id-19
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 19, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 5 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            20 -> {
                // step 5 probe temp set id-20
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0,  -99.0, 20, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 5 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            21 -> {
                // step 6 smoker setting id-21
                parameterItem = DeviceMenuParameterItem("Smoker", 999.0,  -99.0, 21, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = "Step 6 SmkrTemp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            22 -> {
                // step 6 ending setting id-22
                parameterItem = DeviceMenuParameterItem("Ending", 1.0, 0.0, 22, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Step 6 Ending Criterion"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.options = { value -> if (value == 0.0) "Food Temp." else  "Full Time"}
            }
            23 -> {
                // step 6 timer setting id-23
                parameterItem = DeviceMenuParameterItem("Timer", 1439.0, 0.0, 23, DisplayMode.TIMER_MODE)
                parameterItem.detailLabel = "Step 6 Timer"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            24 -> {
                // step 6 probe temp set id-24
                parameterItem = DeviceMenuParameterItem("Fd Temp", 999.0,  -99.0, 24, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = "Step 6 Food Temp"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            // The temperature alarms (IDs 44, 27, 26 and 25) share this shape, with empty detail
            // labels and item numbers that differ from their IDs.
            44 -> {
                // probe3 high alarm cloudID:44
                parameterItem = DeviceMenuParameterItem("Probe3 Hi Alarm", 999.0,  0.0, 62, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            27 -> {
                // food high alarm cloudID:27
                parameterItem = DeviceMenuParameterItem("Food Hi Alarm", 999.0,  0.0, 42, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            26 -> {
                // smoker low alarm cloudID:26
                parameterItem = DeviceMenuParameterItem("Smkr Lo Alarm", 750.0,  0.0, 27, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            25 -> {
                // smoker high alarm cloudID:25
                parameterItem = DeviceMenuParameterItem("Smkr Hi Alarm", 750.0,  0.0, 26, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            28 -> {
                parameterItem = DeviceMenuParameterItem("Relay Action", 63.0 ,0.0, 60, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            31 -> {
                // d cloudID:31
                parameterItem = DeviceMenuParameterItem("D", 999.0 ,0.0, 33, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Derivative"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            30 -> {
                // i cloudID:30
                parameterItem = DeviceMenuParameterItem("I", 999.0 ,0.0, 32, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Integral"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            29 -> {
                // p cloudID:29
                parameterItem = DeviceMenuParameterItem("P", 999.0, 1.0, 31, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Proportional"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            33 -> {
                // save recipe cloudID:33
                parameterItem = DeviceMenuParameterItem("Save Recipe", 6.0, 0.0, 51, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Save PID Settings"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // Values 1 to 6 are shown as their number; any other value, 0 included, shows
                // Cancel.
                parameterItem.options = { value ->
                    when (value.toInt()) {
                        1 -> "1"
                        2 -> "2"
                        3 -> "3"
                        4 -> "4"
                        5 -> "5"
                        6 -> "6"
                        else -> "Cancel"
                    }
                }
            }
            34 -> {
                // recall recipe cloudID:34
                parameterItem = DeviceMenuParameterItem("Recall Recipe", 6.0, 0.0, 58, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Recall PID Settings"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // 0 shows Factory and 1 to 6 their number; any other value shows Cancel.
                parameterItem.options = { value ->
                    when (value.toInt()) {
                        0 -> "Factory"
                        1 -> "1"
                        2 -> "2"
                        3 -> "3"
                        4 -> "4"
                        5 -> "5"
                        6 -> "6"
                        else -> "Cancel"
                    }
                }
            }
            35 -> {
                // multi-step selector cloudID:35
                parameterItem = DeviceMenuParameterItem("Program Mode", 1.0,  0.0, 44, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "Multi-step Program"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // Matches the Double itself: 1.0, 2.0 and 3.0 get names, and any other value, 0.0
                // included, shows OFF.
                parameterItem.options = { value -> when(value) {
                    1.0 -> "5 step"
                    2.0 -> "8 step"
                    3.0 -> "Custom"
                    else -> "OFF"
                    } }
            }
            37 -> {
                // temperature unit cloudID:37
                parameterItem = DeviceMenuParameterItem("Temp Unit", 1.0, 0.0, 30, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = "\u2103 or \u2109"
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // Uses the same 0.0 test as the unit choice on the summary screen.
                parameterItem.options = { value -> if (value == 0.0) "\u2103" else "\u2109" }
            }
            40 -> {
                // backlight level cloudID:40
                parameterItem = DeviceMenuParameterItem("Backlight Level", 10.0, 0.0, 57, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            41 -> {
                // password cloudID:41
                parameterItem = DeviceMenuParameterItem("Password", 999.0,  100.0, 46, DisplayMode.HIDDEN_MODE)
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            36 -> {
                // output hi limit cloudID:36
                parameterItem = DeviceMenuParameterItem("Output Hi Limit", 100.0,  0.0, 36, DisplayMode.DIGIT_MODE, 0.0)
                parameterItem.unitString = { "%" }
                parameterItem.detailLabel = "Output High Limit"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            42 -> {
                // factory reset cloudID:42
                parameterItem = DeviceMenuParameterItem("Factory Reset", 1.0,  0.0, 53, DisplayMode.DIGIT_MODE)
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
                // The option lambda ignores its value, so every value is labelled Reset.
                parameterItem.options = { "Reset" }
                parameterItem.confirmAction = ConfirmAction.RESET
                parameterItem.confirmChangeString = ChooseMenuParameterLambda
            }
            38 -> {
                // smkr configuration cloudID:38
                parameterItem = DeviceMenuParameterItem("Smkr Probe Offset", 100.0 ,-99.0, 28, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            39 -> {
                // food configuration cloudID:39
                parameterItem = DeviceMenuParameterItem("Fd Probe Offset", 100.0 ,-99.0, 29, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
            }
            45 -> {
                parameterItem = DeviceMenuParameterItem("Probe3 Probe Offset", 100.0,  -99.0, 61, DisplayMode.DIGIT_MODE, deviceEntity.deviceInfo.parameters[10])
                parameterItem.unitString = { value ->
                    if (value == 0.0) "\u2103" else "\u2109"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            46 -> {
                parameterItem = DeviceMenuParameterItem("Probe3 Enabled", 1.0,  0.0, 63, DisplayMode.DIGIT_MODE)
                // Compares the value truncated to Int, so 0.5 counts as OFF. Step End Alarm and
                // Auto-tune compare the Double with 0.0 instead, so the same 0.5 would show On
                // there.
                parameterItem.options = { value ->
                    if (value.toInt() == 0) "OFF" else "ON"
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            47 -> {
                // step end alarm cloudID:47
                parameterItem = DeviceMenuParameterItem("Step End Alarm", 1.0 ,0.0, 59, DisplayMode.DIGIT_MODE)
                parameterItem.options = { if (it == 0.0) "OFF" else "On"}
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            48 -> {
                // Data Interval cloudID:48
                parameterItem = DeviceMenuParameterItem("Data Interval", 4.0, 0.0, 64, DisplayMode.DIGIT_MODE)
                // 0 to 3 map to 1, 3, 10 and 30 min; 4 and any other value show 60 min.
                parameterItem.options = { value ->
                    when (value.toInt()) {
                        0 -> "1 min"
                        1 -> "3 min"
                        2 -> "10 min"
                        3 -> "30 min"
                        else -> "60 min"
                    }
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            49 -> {
                // Auto-tune cloudID:49
                parameterItem = DeviceMenuParameterItem("Auto-tune", 1.0, 0.0, 35, DisplayMode.DIGIT_MODE)
                parameterItem.options = { if (it == 0.0) "OFF" else "On"}
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            50 -> {
                // nFilt cloudID:50
                parameterItem = DeviceMenuParameterItem("nFilt", 2.0, 0.0, 52, DisplayMode.DIGIT_MODE)
                // 0 shows 1, 1 shows 32, and any other value shows 64.
                parameterItem.options = { value ->
                    when (value.toInt()) {
                        0 -> "1"
                        1 -> "32"
                        else -> "64"
                    }
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            51 -> {
                // P3 ALM-TYPE cloudID:51
                parameterItem = DeviceMenuParameterItem("P3 ALM-TYPE", 1.0, 0.0, 39, DisplayMode.DIGIT_MODE)
                // 0.0 reads ON/OFF; any other value reads Sensor.
                parameterItem.options = { if (it == 0.0) "ON/OFF" else "Sensor"}
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            52 -> {
                // P3 ALM-CTL cloudID:52
                parameterItem = DeviceMenuParameterItem("P3 ALM-CTL", 2.0, 0.0, 40, DisplayMode.DIGIT_MODE)
                // 0 shows None and 1 Output OFF; any other value shows Cycle END.
                parameterItem.options = { value ->
                    when (value.toInt()) {
                        0 -> "None"
                        1 -> "Output OFF"
                        else -> "Cycle END"
                    }
                }
                parameterItem.detailLabel = ""
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            32 -> {
                // t cloudID:32
                parameterItem = DeviceMenuParameterItem("T", 200.0, 2.0, 41, DisplayMode.DIGIT_MODE, 0.0)
                parameterItem.unitString = { "s" }
                parameterItem.detailLabel = "Control Cycle Time"
                parameterItem.detailIntroduce = parameterItem.detailLabel
            }
            43 -> {
                // lock device cloudID:43
                parameterItem = DeviceMenuParameterItem("lockDevice", 1.0, 0.0, 47, DisplayMode.DIGIT_MODE)
            }
            53 -> {
                // p band cloudID:53
                parameterItem = DeviceMenuParameterItem("P Band", 999.0, 0.0, 56, DisplayMode.DIGIT_MODE)
            }

        }

        // Each call builds a new item, so callers never share one instance.
        return parameterItem
    }

}
