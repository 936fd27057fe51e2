/*
 * Runs the device screen for a 2615-family controller. It reads the selected DeviceEntity from the
 * activity-scoped EquipmentViewModel, draws that device's stored points on the plot, and then asks
 * the device for fresh chart blocks. onCreate must set mViewModel and deviceEntity before
 * onCreateView, because the toolbar title and every request read them. Each chart refresh sends
 * one pass-through frame per block through MainActivity's request queue. The reply handler in the
 * shared slot stores the block and requests the next one, and the chartRefreshing flag stops a
 * second refresh while one is running. Settings menus are built into the entity's
 * settingParameterModel from the WSD1500H item table.
 */
package com.bralevo.deviceDev2615

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.MainActivity
import com.bralevo.Model.DeviceMenuParameter
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.Model.RequestParam
import com.bralevo.R
import com.bralevo.database.DeviceEntity
import com.bralevo.deviceWSD1500H.TempUnitSettingUpdater
import com.bralevo.deviceWSD1500H.WSD1500HFragment
import com.bralevo.viewmodel.EquipmentViewModel
import kotlin.jvm.internal.Ref

/**
 * Device screen of the 2615 demo: the plot of the stored points with its range popup, and the
 * toolbar's mute, renew, settings and preferences (ToolBarMenuListener).
 */
class Dev2615Fragment : Fragment() {
    /**
     * Shared with the activity; the export classes of this package read it through owner.fragment.
     */
    internal lateinit var mViewModel: EquipmentViewModel
    /**
     * Fixed in onCreate to the device at primeDeviceNo; renewChart instead looks the device up
     * again on each call.
     */
    internal lateinit var deviceEntity: DeviceEntity

    /**
     * Null until onCreateView; renewChart and ExportListSorter skip their plot work while it is
     * null.
     */
    internal var plotView: Dev2615plottView? = null
    private var touchView: View? = null

    /**
     * Set by a user-started refresh and cleared by ChartDataFinishedRunnable or
     * ChartDataCancelledRunnable.
     */
    internal var manualRefreshing: Boolean = false
    /**
     * While this is true, further calls of actionSendChartRenew return at once without sending
     * anything.
     */
    internal var chartRefreshing: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so this screen works on the same device list as other
            // fragments that use the activity's provider.
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }
        // Reads mViewModel, so it must follow the provider call above.
        deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_dev2615, container, false)
        // setToolBar reads deviceEntity, which onCreate has already set.
        setToolBar(view)
        plotView = view.findViewById<Dev2615plottView>(R.id.chartView)
        touchView = view.findViewById<View>(R.id.touch_scale)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Taps on the range label open the chart range popup.
        touchView?.setOnClickListener(ViewCreatedClick(this))
    }

    override fun onResume() {
        super.onResume()
        // the stored points first, then the device's
        renewChart()
        // Returns at once if a fetch from an earlier resume is still running.
        actionSendChartRenew()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).tintSystemBarsAnimation(R.color.TD120WToolBarBackground,
                R.color.LightGray, TintSystemBarBackgroundColor.ANIMATION_FAST)
    }

    /**
     * Fetches the four chart blocks of the range in parameters[3] one after another; ChartDataHandler
     * stores them and clears chartRefreshing.
     */
    internal fun actionSendChartRenew() {
        if (chartRefreshing) {
            return
        }
        // Set before the first request goes out, so a resume during the fetch cannot start a
        // second chain.
        chartRefreshing = true

        val chartLists = ArrayList<ChartDataChartList>()
        // Counts the blocks received so far; the request closure adds it to the range's base
        // block.
        val chartProcess = Ref.IntRef()
        val exportChartRefreshing = Ref.IntRef()
        exportChartRefreshing.element = 3
        // A shared slot: the request closure is built before the handler exists and reads the slot
        // only when it sends, so the no-op value just fills the slot until the assignment below.
        val handleChartList = Ref.ObjectRef<(Boolean, ArrayList<Int>) -> Unit>()
        handleChartList.element = ChartDataExportHandleChartList

        // The block number is range × 20 + blocks received. For example, range 1 with two blocks
        // stored asks for block 22, sent as high byte 0 and low byte 22. The password is sent as
        // two bytes the same way, so 1234 becomes 4 and 210. The frame opens with 187 and command
        // 4 and ends with 68, 68.
        val getAllChartList: () -> Unit = {
            val param = RequestParam()
            param.deviceInfo = deviceEntity.deviceInfo
            val block = deviceEntity.deviceInfo.parameters[3].toInt() * 20 + chartProcess.element
            val password = deviceEntity.deviceInfo.devicePassword.toInt()
            param.list = arrayListOf(187, 4, 0, 0, block / 256, block % 256, 0, 0, password / 256, password % 256, 68, 68)
            param.handlePassThrough = handleChartList.element
            (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)
        }
        // Must be assigned before the first call below, or the first reply would go to the no-op.
        handleChartList.element = ChartDataHandler(this, chartLists, chartProcess, getAllChartList, exportChartRefreshing)

        // Starts at block 0 of the range.
        chartProcess.element = 0
        getAllChartList()
    }

    internal fun renewChart() {
        try {
            // Looked up again rather than taken from deviceEntity, so it follows the current
            // primeDeviceNo.
            val currentDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
            // With no plot view, nothing is set and nothing is redrawn.
            plotView?.let {
                // parameters[3]: 0 two hours, 1 ten hours (ViewCreatedMenuListener)
                it.scaleText = if (currentDevice.deviceInfo.parameters[3].toInt() == 0) "2 hour" else "10 hour"
                it.temperatureUnit = currentDevice.deviceInfo.parameters[10].toInt()
                it.fromLastTime = currentDevice.fromLastTime
                // chartUnit and scaleText both come from parameters[3].
                it.chartUnit = currentDevice.deviceInfo.parameters[3].toInt()
                it.lastPlotTime = currentDevice.lastPlotTime

                // Drawing starts at the first valid pit point; all four series shift with it.
                val skip = currentDevice.graphPoints.indexOfFirst { point -> point != it.invalidValue }
                // Example: graphPoints [inv, inv, 40, 41] gives skip 2, so each draw array starts
                // with 40, 41 and the remaining slots keep the plot's empty values. When every
                // point is invalid or the list is empty, skip is -1 and the previous draw arrays
                // stay.
                if (skip >= 0) {
                    it.drawPoint1st = shifted(currentDevice.graphPoints, skip, it.defaultArray)
                    it.drawPoint2st = shifted(currentDevice.setPoints, skip, it.defaultArray)
                    it.drawPoint3st = shifted(currentDevice.graphPoints_v2, skip, it.defaultArray)
                    it.drawPoint4st = shifted(currentDevice.setPoints_v2, skip, it.defaultArray)
                }
                // The redraw is posted to the UI thread, whichever thread called renewChart.
                activity?.runOnUiThread { it.invalidate() }
            }
        } catch (e: IndexOutOfBoundsException) {
            // A missing device slot or parameter index leaves the plot as it was.
            e.printStackTrace()
        }
    }

    fun muteAction() {
        val param = RequestParam()
        param.deviceInfo = deviceEntity.deviceInfo
        // Command 33 with an all-zero payload; MuteActionHandler receives the reply.
        param.list = arrayListOf(187, 33, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
        param.handlePassThrough = MuteActionHandler(this)
        (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)
    }

    private fun setToolBar(v: View) {
        val toolBar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val titleTextView = toolBar.findViewById<TextView>(R.id.toolbar_title)
        titleTextView.text = deviceEntity.deviceInfo.alias
        titleTextView.setTextColor(Color.WHITE)

        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolBar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        toolBar.inflateMenu(R.menu.menu_syl2615_detail)
        toolBar.popupTheme = R.style.TD120WPopupTheme
        toolBar.setOnMenuItemClickListener(ToolBarMenuListener(this))
        adaptToolbarColor(toolBar, titleTextView)
    }

    /**
     * Paints the toolbar white on the TD120W colour and animates the system bars from light grey
     * to that colour; onDestroyView runs the reverse animation.
     */
    private fun adaptToolbarColor(toolbar: Toolbar, title: TextView) {
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.TD120WToolBarBackground))
        title.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.LightGray,
                R.color.TD120WToolBarBackground, TintSystemBarBackgroundColor.ANIMATION_NORMAL)
    }

    /**
     * Builds the section the menu title names (any other title: the lock device item of
     * Preferences). The export is set up on each call, for the screen that is shown now.
     */
    internal fun configurationSettingModel(title: String) {
        val settingModel = deviceEntity.settingParameterModel
        // Emptied on each call, so sections from the menu opened before do not remain.
        settingModel.sp = arrayListOf()
        mViewModel.subMenuTitle = title

        when (title) {
            getString(R.string.syl2615_cooking_profile) -> {
                // Step n holds the items 4n-3 .. 4n: smoker temperature, ending, timer, food temperature.
                for (step in 1..6) {
                    // Step 2, for instance, holds items 5, 6, 7 and 8.
                    settingModel.sp.add(menuSection("Step $step", IntArray(4) { 4 * step - 3 + it }))
                }
            }
            getString(R.string.syl2615_control_setting) -> {
                // Items appear in the listed order, which is not numeric: 49 sits between 32 and
                // 33.
                settingModel.sp.add(menuSection(title, intArrayOf(25, 26, 27, 29, 30, 31, 32, 49, 33, 34)))
            }
            getString(R.string.syl2615_system_config) -> {
                // Again in listed order: 47 comes before 40, and 48 and 50 come before 41.
                settingModel.sp.add(menuSection(title, intArrayOf(35, 36, 37, 38, 39, 47, 40, 48, 50, 41, 42)))
                // Only this section sets addChangeItem.
                settingModel.addChangeItem = TempUnitSettingUpdater
            }
            else -> {
                // Any other title, including the preferences one, gives the single lock item 43.
                settingModel.sp.add(menuSection("lockDevice", intArrayOf(43)))
            }
        }

        settingModel.initialized = true
        settingModel.exportData = ConfigurationSettingLambda(this, title)
    }

    private fun menuSection(title: String, cloudIDs: IntArray): DeviceMenuParameter {
        val section = DeviceMenuParameter()
        section.title = title
        for (cloudID in cloudIDs) {
            // Each item comes from the WSD1500H table, added in the order given.
            section.parameters.add(chooseMenuParameter(cloudID))
        }
        return section
    }

    /** The items of the 2615 family: WSD1500HFragment's table, read for this screen's device. */
    private val familyItems by lazy { WSD1500HFragment().also { it.deviceEntity = deviceEntity } }

    /**
     * Delegates to a WSD1500HFragment that is created on first use with this screen's deviceEntity
     * and kept for the life of this fragment.
     */
    private fun chooseMenuParameter(cloudID: Int): DeviceMenuParameterItem =
        familyItems.chooseMenuParameter(cloudID)
}

/**
 * The points from index skip on, over a copy of the plot's empty array; slots past the stored
 * list stay empty.
 */
internal fun shifted(points: List<Int>, skip: Int, emptyArray: IntArray): IntArray {
    // Works on a copy, so the plot's defaultArray stays unchanged for the next call.
    val array = emptyArray.copyOf()
    // Bounded by both sizes. A list shorter than skip gives a negative count and copies nothing.
    // 250 points with skip 10 into a 201-slot array copy 201 values.
    for (i in 0 until minOf(points.size - skip, array.size)) {
        array[i] = points[i + skip]
    }
    return array
}
