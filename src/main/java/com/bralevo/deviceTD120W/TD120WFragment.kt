/*
 * Runs the thermostat's device screen. It reads the selected device from the activity-scoped
 * EquipmentViewModel, draws its stored PV, CSP and HSP points, and on each resume fetches fresh
 * chart blocks over MainActivity's pass-through queue. Both the chart fetch and the export chain
 * their requests: each reply handler stores a block and then sends the next request. The block is
 * chosen by how many lists are stored so far, so a retry asks for the same block again. The
 * settings menu is built from SYL2615Fragment's item table, and its export lambda collects twelve
 * blocks before writing a CSV through shareCsv.
 */
package com.bralevo.deviceTD120W

import android.graphics.Color
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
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
import com.bralevo.deviceDev2615.shareCsv
import com.bralevo.deviceDev2615.shifted
import com.bralevo.deviceSYL2615.SYL2615Fragment
import com.bralevo.viewmodel.EquipmentViewModel
import java.util.Date

/**
 * Device screen of the thermostat: the plot of the stored points with its range popup
 * (TD120WOnCreateViewListener), and the toolbar's mute, renew, settings and preferences
 * (ToolBarMenuItemClickListener).
 */
class TD120WFragment : Fragment() {
    /**
     * Activity-scoped; the SYL2615 table helper is given this same instance.
     */
    internal lateinit var mViewModel: EquipmentViewModel
    /**
     * Bound in onCreate to the device at primeDeviceNo. Fetched blocks are written into this
     * entity, while renewChart reads the device list again.
     */
    internal lateinit var deviceEntity: DeviceEntity
    internal var manualRefreshing: Boolean = false
    /**
     * Guards actionSendChartRenew; cleared when all six blocks are stored or the retries run out.
     */
    private var chartRefreshing: Boolean = false

    /**
     * Null before onCreateView; renewChart and generateCSV skip their plot work while it is null.
     */
    private var plotView: TD120WifiChartView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }
        // Needs mViewModel from the provider call above.
        deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_td120w, container, false)
        // setToolBar reads deviceEntity, which onCreate has already set.
        setToolBar(view)
        plotView = view.findViewById<TD120WifiChartView>(R.id.plotView)
        // Taps on the range label go to TD120WOnCreateViewListener.
        view.findViewById<View>(R.id.touch_scale).setOnClickListener(TD120WOnCreateViewListener(this))
        return view
    }

    override fun onResume() {
        super.onResume()
        // the stored points first, then the device's
        renewChart()
        // Ignored while an earlier fetch is still running.
        actionSendChartRenew()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).tintSystemBarsAnimation(R.color.TD120WToolBarBackground,
                R.color.LightGray, TintSystemBarBackgroundColor.ANIMATION_FAST)
    }

    private fun setToolBar(v: View) {
        val toolBar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val toolbarTitle = toolBar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = deviceEntity.deviceInfo.alias
        toolbarTitle.setTextColor(Color.WHITE)

        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolBar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        toolBar.inflateMenu(R.menu.menu_td120w_detail)
        toolBar.popupTheme = R.style.TD120WPopupTheme
        toolBar.setOnMenuItemClickListener(ToolBarMenuItemClickListener(this))
        adaptToolbarColor(toolBar, toolbarTitle)
    }

    /**
     * Paints the toolbar white on the TD120W colour and animates the system bars from light grey
     * to that colour; onDestroyView animates them back.
     */
    private fun adaptToolbarColor(toolBar: Toolbar, toolbarTitle: TextView) {
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolBar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.TD120WToolBarBackground))
        toolbarTitle.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.LightGray,
                R.color.TD120WToolBarBackground, TintSystemBarBackgroundColor.ANIMATION_NORMAL)
    }

    /**
     * Fetches the last and the current period of the PV, CSP and HSP series (chart blocks 5, 0, 6,
     * 1, 7, 2 of the range in parameters[3]) one after another, with 3 retries for the whole
     * fetch, and keeps the newest 201 points of each.
     */
    internal fun actionSendChartRenew() {
        if (chartRefreshing) {
            return
        }
        // Set before the first send, so a resume during the fetch cannot start a second chain.
        chartRefreshing = true

        // Read in pairs, last period then current period: PV (5, 0), CSP (6, 1) and HSP (7, 2).
        val chartBlocks = intArrayOf(5, 0, 6, 1, 7, 2)
        // Its size is the index of the next block in chartBlocks, so a retry resends the same
        // block.
        val chartLists = arrayListOf<ArrayList<Int>>()
        var chartTime = 0
        // One budget for the whole fetch, not per block: three failures in total end it.
        var chartRetries = 3
        // Placeholder so getChartList can capture the variable; the handler replaces it before the
        // first send.
        var handleChartList: (Boolean, ArrayList<Int>) -> Unit = { _, _ -> }

        // Example: range 1 with two lists stored asks for block 20 + 6 = 26, sent as bytes 0 and
        // 26. The password goes high byte then low, so 1234 becomes 4 and 210.
        val getChartList = {
            val param = RequestParam()
            param.deviceInfo = deviceEntity.deviceInfo
            val block = deviceEntity.deviceInfo.parameters[3].toInt() * 20 + chartBlocks[chartLists.size]
            val password = deviceEntity.deviceInfo.devicePassword.toInt()
            param.list = arrayListOf(187, 4, 0, 0, block / 256, block % 256, 0, 0, password / 256, password % 256, 68, 68)
            param.handlePassThrough = handleChartList
            (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, param)
        }

        handleChartList = { isSuccess, dataList ->
            if (isSuccess && dataList.isNotEmpty()) {
                // The current PV block carries the time of its last point (bytes 103..106).
                if (chartLists.size == 1 && dataList.size > 106) {
                    // Four bytes, high byte first: 0, 1, 2, 3 give 1·65536 + 2·256 + 3 = 66051.
                    chartTime = (dataList[103] * 256 + dataList[104]) * 256 * 256 + dataList[105] * 256 + dataList[106]
                }
                // Added after the time is read, so size 1 above means this is the second reply,
                // block 0.
                chartLists.add(mViewModel.setChartArray100Uncompress(dataList))
                if (chartLists.size < chartBlocks.size) {
                    getChartList()
                } else {
                    // Last period comes before current, so the newest points sit at the end and
                    // takeLast keeps the newest 201. PV goes to graphPoints, CSP to setPoints and
                    // HSP to graphPoints_v2.
                    deviceEntity.graphPoints = ArrayList((chartLists[0] + chartLists[1]).takeLast(201))
                    deviceEntity.setPoints = ArrayList((chartLists[2] + chartLists[3]).takeLast(201))
                    deviceEntity.graphPoints_v2 = ArrayList((chartLists[4] + chartLists[5]).takeLast(201))
                    deviceEntity.fromLastTime = chartTime
                    deviceEntity.lastPlotTime = Date()
                    renewChart()
                    chartRefreshing = false
                }
            } else if (chartRetries > 0) {
                chartRetries -= 1
                getChartList()
            } else {
                // On final failure the stored points stay and no message is shown; the next resume
                // can start a new fetch.
                chartRefreshing = false
            }
        }

        getChartList()
    }

    private fun renewChart() {
        try {
            // Looked up again from the view model rather than taken from deviceEntity.
            val currentDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
            plotView?.let {
                // parameters[3] holds the range the popup picks: 0 = 100 minutes, 1 = one day,
                // 2 = seven days
                it.scaleText = when (currentDevice.deviceInfo.parameters[3].toInt()) {
                    0 -> "100Min"
                    1 -> "1Day"
                    else -> "7Days"
                }
                it.temperatureUnit = currentDevice.deviceInfo.parameters[10].toInt()
                it.fromLastTime = currentDevice.fromLastTime
                it.chartUnit = currentDevice.deviceInfo.parameters[3].toInt()

                // Drawing starts at the first valid PV point; the set points shift with it. The
                // plot draws HSP as its second series and CSP as its third.
                val skip = currentDevice.graphPoints.indexOfFirst { point -> point != it.invalidValue }
                // Example: PV [inv, inv, 21, 22] gives skip 2, so all three draw arrays start at
                // index 2. If no PV point is valid, the previous arrays stay. drawPoint4st is not
                // set on this screen.
                if (skip >= 0) {
                    it.drawPoint1st = shifted(currentDevice.graphPoints, skip, it.defaultArray)
                    it.drawPoint2st = shifted(currentDevice.graphPoints_v2, skip, it.defaultArray)
                    it.drawPoint3st = shifted(currentDevice.setPoints, skip, it.defaultArray)
                }
                // The redraw is posted to the UI thread, whichever thread called renewChart.
                activity?.runOnUiThread { it.invalidate() }
            }
        } catch (e: IndexOutOfBoundsException) {
            // A missing device or parameter slot leaves the plot unchanged.
            e.printStackTrace()
        }
    }

    /**
     * Settings: Parameters (items 1..12) and Password (item 13); any other title: the lock device
     * item of Preferences. The export is set up on each call, for the screen that is shown now.
     */
    internal fun configurationSettingModel(title: String) {
        val settingModel = deviceEntity.settingParameterModel
        // Emptied on each call, so only the chosen menu's sections remain.
        settingModel.sp = arrayListOf()
        mViewModel.subMenuTitle = title

        if (title == getString(R.string.td120w_setting)) {
            val parameters = DeviceMenuParameter()
            parameters.title = "Parameters"
            for (i in 1..12) {
                parameters.parameters.add(chooseMenuParameter(i))
            }
            settingModel.sp.add(parameters)

            val password = DeviceMenuParameter()
            password.title = "Password"
            password.parameters.add(chooseMenuParameter(13))
            settingModel.sp.add(password)
        } else {
            val lockDevice = DeviceMenuParameter()
            lockDevice.title = "lockDevice"
            lockDevice.parameters.add(chooseMenuParameter(14))
            settingModel.sp.add(lockDevice)
        }

        settingModel.initialized = true
        // Export blocks 54 + n, n = 0..11 (series n % 4 of period n / 4), in order; 3 retries for
        // the whole export.
        settingModel.exportData = { handle: () -> Unit ->
            val chartLists = arrayListOf<ArrayList<Int>>()
            var chartTime = 0
            var exportRetries = 3
            var exportHandleChartList: (Boolean, ArrayList<Int>) -> Unit = ExportHandleChartListCallback

            val getAllChartList = {
                val reqARG = RequestParam()
                reqARG.deviceInfo = deviceEntity.deviceInfo
                reqARG.list = arrayListOf(187, 54 + chartLists.size, 0, 0, 0, 0, 0, 0, 0, 0, 68, 68)
                reqARG.handlePassThrough = exportHandleChartList
                (activity as? MainActivity)?.networkRequestQueue(RequestCommand.PASS_THROUGH, reqARG)
            }

            exportHandleChartList = { status, returnList ->
                if (status && returnList.isNotEmpty()) {
                    // aryRecover is read only after this call.
                    chartLists.add(mViewModel.setChartArray200Compress(returnList))
                    // the newest PV block's time, high byte first
                    if (chartLists.size == 1) {
                        // Only the first reply, block 54 (the newest PV), sets the time: bytes 1
                        // and 44 give 1·256 + 44 = 300.
                        chartTime = mViewModel.aryRecover[254] * 256 + mViewModel.aryRecover[255]
                    }
                    // Twelve blocks, commands 54 to 65, in order. The stored count picks the next
                    // command, so a retry resends the same block.
                    if (chartLists.size < 12) {
                        getAllChartList()
                    } else {
                        // handle ends the caller's wait before the file is written; the
                        // final-failure branch below also calls it.
                        handle()
                        generateCSV(chartLists, chartTime)
                    }
                } else if (exportRetries > 0) {
                    // Draws on the shared budget of three for the whole export.
                    exportRetries -= 1
                    getAllChartList()
                } else {
                    handle()
                    activity?.runOnUiThread {
                        Toast.makeText(activity, "Export data failed, please try again.", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            getAllChartList()
        }
    }

    /**
     * One row per point: PV, CSP and HSP, each series' three periods end to end, oldest first,
     * with the times the plot gives the PV points. Then the share chooser.
     */
    private fun generateCSV(chartLists: ArrayList<ArrayList<Int>>, chartTime: Int) {
        // With no activity, nothing is written and no message is shown.
        val activity = activity ?: return
        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Please insert a memory card and try again.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Series s joins lists 8+s, 4+s and s, oldest period first; CSP (s = 1) reads lists 9, 5
        // and 1.
        val series = (0..2).map { s -> (2 downTo 0).flatMap { period -> chartLists[period * 4 + s] } }
        val pv = series[0].toIntArray()
        // Without the plot there are no times, so nothing is written and no message is shown.
        val plot = plotView ?: return

        // If CSP or HSP is shorter than PV, the index error is caught in shareCsv, which deletes
        // the file and reports the failure.
        shareCsv(activity, deviceEntity.deviceInfo.alias, "Time,PV,CSP,HSP") { csvWriter ->
            for (i in pv.indices) {
                csvWriter.newLine()
                // The plot turns each PV index, the newest block's time and the range into a time
                // label.
                csvWriter.write(plot.getPointDate(i, chartTime, plot.chartUnit, pv, "yyyy/MM/dd/HH:mm"))
                for (s in 0..2) {
                    csvWriter.write("," + if (series[s][i] == EquipmentViewModel.NO_SAMPLE) "N.A." else series[s][i].toString())
                }
            }
        }
    }

    /** The TD120W's parameters are the SYL2615's: that screen's table builds them. */
    private val sameParameters by lazy { SYL2615Fragment().also { it.mViewModel = mViewModel } }

    /**
     * Delegates to a SYL2615Fragment created on first use that shares this screen's view model;
     * only its chooseMenuParameter is called.
     */
    private fun chooseMenuParameter(location: Int): DeviceMenuParameterItem =
        sameParameters.chooseMenuParameter(location)
}
