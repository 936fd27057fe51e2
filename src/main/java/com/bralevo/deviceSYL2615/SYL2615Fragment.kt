/*
 * Shows the detail screen for one device. onCreate takes the activity-scoped EquipmentViewModel,
 * pads the prime device's four point lists with empty samples, and keeps that device in
 * deviceEntity for the toolbar. The toolbar menu refreshes, mutes the buzzer with a pass-through
 * request, or opens Settings or Preferences after configurationSettingModel has rebuilt the
 * device's settingParameterModel from chooseMenuParameter. That same call installs exportData,
 * which fetches twelve charts one request at a time, aligns them with sortList, and writes and
 * shares a CSV. Many steps cast the host to MainActivity without a check, so the fragment needs
 * that activity.
 */
package com.bralevo.deviceSYL2615

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bralevo.Enum.ConfirmAction
import com.bralevo.Enum.DisplayMode
import com.bralevo.Enum.FragmentList
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.MainActivity
import com.bralevo.Model.DeviceMenuParameter
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.Model.RequestParam
import com.bralevo.R
import com.bralevo.database.DeviceEntity
import com.bralevo.deviceDev2615.exportFailed
import com.bralevo.deviceTD120W.TD120WifiChartView
import com.bralevo.viewmodel.EquipmentViewModel
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SYL2615Fragment : Fragment() {

    /**
     * Taken from the activity's ViewModelProvider in onCreate, so it is the instance shared by
     * that activity's fragments; deviceArrayList[primeDeviceNo] is the device that every method
     * here works on.
     */
    lateinit var mViewModel: EquipmentViewModel
    /**
     * Set in onCreate, which runs before onCreateView, so setToolBar can already read the alias
     * when the view is built.
     */
    lateinit var deviceEntity: DeviceEntity
    var manualRefreshing: Boolean = false

    private var plotContainer: View? = null
    /**
     * Looked up in onCreateView and read later by the exportData closure to build time labels;
     * while it is null, getPointDate is not called and no labels are made.
     */
    var plotView: TD120WifiChartView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If activity is null, mViewModel is never assigned and the next line throws on the
        // uninitialized lateinit field, so this needs an attached activity.
        activity?.let { mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java) }

        val device  = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

        // -1000 marks an empty chart point
        val tempArray = IntArray(201)
        // 201 slots make one chart's worth of points, all set to the empty marker.
        for (i in 0 until 201) {
            tempArray[i] = EquipmentViewModel.NO_SAMPLE
        }
        // Each list is padded only when it is empty, so points already held for the device in the
        // shared view model are kept when the fragment is created again; a non-empty list keeps
        // its own size.
        if (device.graphPoints.isEmpty()) {
            device.graphPoints.addAll(tempArray.toList())
        }
        if (device.setPoints.isEmpty()) {
            device.setPoints.addAll(tempArray.toList())
        }

        if (device.graphPoints_v2.isEmpty()) {
            device.graphPoints_v2.addAll(tempArray.toList())
        }
        if (device.setPoints_v2.isEmpty()) {
            device.setPoints_v2.addAll(tempArray.toList())
        }
        // Same element as device above, stored in the field for setToolBar and the menu handlers.
        deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View?
    {

        // setToolBar runs before plotView is looked up; it only needs deviceEntity from onCreate.
        val v = inflater.inflate(R.layout.fragment_syl2615, container, false)

        setToolBar(v)
        plotView = v.findViewById(R.id.plotView)

        return v
    }

    private fun setToolBar(v:View) {
        // toolBar
        val toolBar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val toolbarTitle = toolBar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = deviceEntity.deviceInfo.alias

        toolbarTitle.setTextColor(Color.WHITE)
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolBar.setNavigationOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                activity?.onBackPressed()
            }
        })
        // Each item id of this menu is handled in the when below; any other id shows an "invalid
        // click" toast.
        toolBar.inflateMenu(R.menu.menu_td120w_detail)
        toolBar.popupTheme = R.style.TD120WPopupTheme
        toolBar.setOnMenuItemClickListener(object :Toolbar.OnMenuItemClickListener{
            override fun onMenuItemClick(item: MenuItem?): Boolean {
                when(item?.itemId){
                    R.id.menuItem_renew -> {
                        // Only sets the flag and shows a toast; no request is sent from here.
                        manualRefreshing = true
                        Toast.makeText(context,"Refreshed!",Toast.LENGTH_LONG).show()
                    }
                    R.id.menuItem_setting ->{
                        // The settings model is rebuilt before the screen opens, so Settings shows
                        // the Parameters and Password groups built for this device.
                        configurationSettingModel("SettingMenuSegue")
                        val passwordRequired = deviceEntity.deviceInfo.customA
                        // When customA is 1, actionPasswordRequired runs first and Settings opens
                        // only from its callback; any other value, including 0, opens Settings at
                        // once.
                        if (passwordRequired != 1) {
                            (activity as MainActivity).showFragment(FragmentList.SETTINGS)
                        } else {
                            (activity as MainActivity).actionPasswordRequired(null, deviceEntity) {
                                (activity as MainActivity).showFragment(FragmentList.SETTINGS)
                            }
                        }
                    }
                    R.id.menuItem_preferences ->{
                        // Preferences get items 1 to 14 in one group, and this path has no
                        // password check.
                        configurationSettingModel("Preferences")
                        (activity as MainActivity).showFragment(FragmentList.PREFERENCES)
                    }
                    R.id.menuItem_mute -> {
                        // Sends a fixed pass-through frame for the prime device; the handler shows
                        // a toast only when status is true and the reply is non-empty, so a failed
                        // request shows nothing.
                        val reqARG = RequestParam()
                        val detailDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
                        reqARG.deviceInfo = detailDevice.deviceInfo
                        reqARG.list = arrayListOf(187,33,0,0,0,0,0,0,0,0,68,68)
                        reqARG.handlePassThrough = { status:Boolean,returnList:ArrayList<Int> ->
                            if (status && returnList.isNotEmpty()) {
                                // runOnUiThread lets the toast show whichever thread runs the
                                // handler; without an attached activity nothing is shown.
                                activity?.runOnUiThread(Runnable {
                                    Toast.makeText(context,"Buzzer muted!",Toast.LENGTH_LONG).show()
                                })
                            }
                        }
                        (activity as? MainActivity)?.networkRequestQueue(
                            RequestCommand.PASS_THROUGH,
                            reqARG
                        )
                    }

                    else ->{
                        Toast.makeText(context,"invalid click",Toast.LENGTH_LONG).show()
                    }
                }
                // Returning true marks every click as handled, unknown ids included.
                return true
            }

        })
        adaptToolbarColor(toolBar,toolbarTitle)
    }

    private fun adaptToolbarColor(toolBar:Toolbar,toolbarTitle:TextView) {

        (activity as MainActivity).setWindowFlagsForStatusBar()
        // Each step here casts activity to MainActivity, so another host would throw
        // ClassCastException; the status bar gets white icons and the system bars animate from
        // LightGray to the toolbar color.
        toolBar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity,R.color.TD120WToolBarBackground))
        toolbarTitle.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(
            R.color.LightGray,
            R.color.TD120WToolBarBackground,
            TintSystemBarBackgroundColor.ANIMATION_NORMAL
        )
    }

    /**
     * Clears sp and refills it for the screen named by title: "Preferences" gives one group of
     * items 1 to 14, "SettingMenuSegue" gives a 12-item Parameters group and a one-item Password
     * group, and any other title leaves sp empty. Clearing first keeps repeated calls from
     * stacking groups. exportData is installed whatever the title.
     */
    internal fun configurationSettingModel(title:String) {
        val deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
        val settingModel = deviceEntity.settingParameterModel
        settingModel.sp = arrayListOf()

        if (title == "Preferences") {
            val preferenceMenuContainer = DeviceMenuParameter()
            preferenceMenuContainer.title = "lockdevice"
            for (i in 1..14) {
                val paramter = chooseMenuParameter(i)
                preferenceMenuContainer.parameters.add(paramter)
            }
            settingModel.sp.add(preferenceMenuContainer)
        }else if (title == "SettingMenuSegue") {
            val parameters = DeviceMenuParameter()
            parameters.title = "Parameters"

            for (i in 1..12) {
                val item = chooseMenuParameter(i)
                parameters.parameters.add(item)
            }

            settingModel.sp.add(parameters)

            val password = DeviceMenuParameter()
            password.title = "Password"
            // Item 13 gets its own group, so the password is listed apart from the twelve
            // parameters.
            val item = chooseMenuParameter(13)
            password.parameters.add(item)
            settingModel.sp.add(password)
        }

        // exportData is assigned on each call, so the closure holds the plotView and activity of
        // the screen that is shown now.
        settingModel.initialized = true
        // Each export run gets fresh local state. chartProcess counts charts received, 0 to 12.
        // exportChartRefreshing is a retry budget of 3 shared by all twelve requests, not reset
        // per request. chartLists holds charts in arrival order. exportHandleChartList starts as a
        // no-op because getAllChartList is declared before the real handler; the lambda reads the
        // variable when it runs, so the first request already uses the handler assigned later.
        // handle is the caller's callback, called when the chain ends.
        settingModel.exportData = { handle:()->Unit ->
            var chartProcess = 0
            var exportChartRefreshing = 3
            val chartLists = arrayListOf<ChartList>()
            var exportHandleChartList : (Boolean, ArrayList<Int>) -> Unit = {_:Boolean, _:ArrayList<Int> ->}

            val sortList = {
                for (i in 0 until 3) {
                    // Charts come in three groups of four, at indices 0-3, 4-7 and 8-11. For each
                    // group, offset is the first index where the group's first chart has a real
                    // sample, and all four charts are shifted left by it into sortedList, with
                    // NO_SAMPLE in the tail. Example: 201 points with the first sample at 150 give
                    // offset 150, so sortedList[0..50] = list[150..200] and the rest stay empty.
                    // If the first chart has no samples, offset stays 0 and the lists are copied
                    // unchanged.
                    var offset = 0
                    for (j in 0 until chartLists[0+i*4].list.size) {
                        if (chartLists[0+i*4].list[j] != EquipmentViewModel.NO_SAMPLE) {
                            offset = j
                            break
                        }
                    }
                    
                    // sortedList is first filled to the length of the group's first list, so the
                    // shift below can write by index.
                    for (j in 0 until chartLists[0+i*4].list.size) {
                        chartLists[0+i*4].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                        chartLists[1+i*4].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                        chartLists[2+i*4].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                        chartLists[3+i*4].sortedList.add(EquipmentViewModel.NO_SAMPLE)
                    }
                    
                    for (j in 0 until chartLists[0+i*3].list.size - offset) {
                        chartLists[0+i*4].sortedList[j] = chartLists[0+i*4].list[j+offset]
                        chartLists[1+i*4].sortedList[j] = chartLists[1+i*4].list[j+offset]
                        chartLists[2+i*4].sortedList[j] = chartLists[2+i*4].list[j+offset]
                        chartLists[3+i*4].sortedList[j] = chartLists[3+i*4].list[j+offset]
                    }

                    // Labels are built from the shifted sortedList, whose last real point is the
                    // newest. When plotView is null or a date is null, no label is added. The
                    // IndexOutOfBoundsException catch in generateCSV covers a label list shorter
                    // than the value list.
                    for (j in 0 until chartLists[0+i*4].list.size) {
                        val date = plotView?.getPointDate(
                            j,
                            chartLists[0+i*4].time,
                            i,
                            chartLists[0+i*4].sortedList.toIntArray(),
                            "yyyy/MM/dd/HH:mm"
                        )
                        if (date != null) {
                            chartLists[0+i*4].sortedTimelist.add(date)
                        }
                    }
                }
            }

            val generateCSV = {
                val timeStamp = System.currentTimeMillis()
                val dateFormat = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
                val date = dateFormat.format(Date(timeStamp))
                val deviceLastName = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo.alias?.replace("/", "_")
                var fileName = "${getString(R.string.app_name)}-${deviceLastName}-${date}"
                Log.i("CSV_result", "fileName = $fileName")
                // 寫出sd卡上的自定义路径
                if ("mounted" == Environment.getExternalStorageState()) {
                    // The check above compares against the "mounted" storage state. The file goes
                    // to the app's external files dir, and its name is built from the app name,
                    // the alias with "/" replaced by "_" so it cannot act as a path separator, and
                    // a minute-resolution timestamp. The loop adds an "(index)" suffix until no
                    // file of that name exists, so an earlier export is not overwritten.
                    var csvFile = File(activity?.getExternalFilesDir(null), "$fileName.csv")
                    var index = 1
                    while (csvFile.exists()) {
                        fileName += "($index)"
                        csvFile = File(activity?.getExternalFilesDir(null), "$fileName.csv")
                        index += 1
                    }
                    var csvWriter: BufferedWriter? = null
                    // The try covers both writing and sharing. IOException and
                    // IndexOutOfBoundsException both end in exportFailed with the file, and
                    // finally closes the writer on every path; closing an already closed Writer
                    // has no effect.
                    try {
                        csvWriter = BufferedWriter(FileWriter(csvFile))
                        // Eight columns: three time/PV pairs from charts 0, 4 and 8, then CSP and
                        // HSP from charts 9 and 10. Each data row ends with an extra comma after
                        // the last value.
                        val headerLine = "time," + "PV," + "time," + "PV," + "time,"+"PV," + "CSP," + "HSP"
                        csvWriter.write(headerLine)
                        var time1 = ""
                        var time2 = ""
                        var time3 = ""
                        var pv1 = "N.A."
                        var pv2 = "N.A."
                        var pv3 = "N.A."
                        var set1 = "N.A."
                        var set2 = "N.A."
                        // One row is written per index of chart 0's sortedList. Each time column
                        // comes from its own chart's labels, and NO_SAMPLE is written as N.A.;
                        // e.g. a PV1 sortedList of 72, 73, NO_SAMPLE writes 72, 73, then N.A.
                        for (i in 0 until chartLists[0].sortedList.size) {
                            csvWriter.newLine()
                            time1 = chartLists[0].sortedTimelist[i]
                            pv1 = if (chartLists[0].sortedList[i] != EquipmentViewModel.NO_SAMPLE) chartLists[0].sortedList[i].toString() else "N.A."
                            time2 = chartLists[4].sortedTimelist[i]
                            pv2 = if (chartLists[4].sortedList[i] != EquipmentViewModel.NO_SAMPLE) chartLists[4].sortedList[i].toString() else "N.A."
                            time3 = chartLists[8].sortedTimelist[i]
                            pv3 = if (chartLists[8].sortedList[i] != EquipmentViewModel.NO_SAMPLE) chartLists[8].sortedList[i].toString() else "N.A."
                            set1 = if (chartLists[9].sortedList[i] != EquipmentViewModel.NO_SAMPLE) chartLists[9].sortedList[i].toString() else "N.A."
                            set2 = if (chartLists[10].sortedList[i] != EquipmentViewModel.NO_SAMPLE) chartLists[10].sortedList[i].toString() else "N.A."
                            val line = "$time1,$pv1,$time2,$pv2,$time3,$pv3,$set1,$set2,"
                            csvWriter.write(line)
                        }
                        csvWriter.flush()
                        csvWriter.close()

                        Log.i("CSV_result", "Done")
                        // Shares the finished file. Below API 24 a plain file Uri is attached;
                        // from 24 on, FileProvider gives a content Uri, and its authority string
                        // must match a provider declared in the app manifest.
                        val intent = Intent(Intent.ACTION_SEND)
                        if (Build.VERSION.SDK_INT < 24) {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile))
                        }else{
                            intent.putExtra(
                                Intent.EXTRA_STREAM,
                                FileProvider.getUriForFile((activity as MainActivity), "com.smokinit.provider", csvFile)
                            )
                        }

                        intent.type = "application/csv"
                        // createChooser shows the app picker each time instead of a remembered
                        // default.
                        startActivity(Intent.createChooser(intent, "Choose a method"))

                    } catch (e: IOException) {
                        e.printStackTrace()
                        exportFailed(activity, csvFile)
                    } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                        exportFailed(activity, csvFile)
                    } finally {
                        csvWriter?.close()
                    }
                } else {
                    // Without mounted external storage no file is written and the user is told;
                    // runOnUiThread is used because this can run from the request callback.
                    activity?.runOnUiThread {
                        Toast.makeText(getActivity(), "Please insert a memory card and try again.", Toast.LENGTH_SHORT).show()
                    }
                }
            }


            val getAllChartList = {
                val reqARG = RequestParam()
                val detailDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
                reqARG.deviceInfo = detailDevice.deviceInfo
                reqARG.list = arrayListOf(187,54 + chartProcess,0,0,0,0,0,0,0,0,68,68)
                reqARG.handlePassThrough = exportHandleChartList
                (activity as? MainActivity)?.networkRequestQueue(
                    RequestCommand.PASS_THROUGH,
                    reqARG
                )
            }

            exportHandleChartList = { status:Boolean, returnList:ArrayList<Int> ->
                if (status && returnList.isNotEmpty()) {
                    // Each request sent by getAllChartList has 54 + chartProcess as its second
                    // element, so the twelve charts are requested with 54 to 65 in order, each
                    // only after the previous reply. A good reply is unpacked by
                    // setChartArray200Compress, and the chart's time value is aryRecover[254]*256
                    // + aryRecover[255]; e.g. 1 and 44 give 300.
                    val graphPoints = mViewModel.setChartArray200Compress(returnList)
                    val chartListTemp = ChartList()
                    chartListTemp.list = graphPoints
                    chartListTemp.time = mViewModel.aryRecover[254]*256 + mViewModel.aryRecover[255]
                    chartLists.add(chartListTemp)
                    chartProcess += 1
                    // After the twelfth chart, handle runs first, then sortList aligns the groups
                    // and generateCSV writes and shares the file.
                    if (chartProcess < 12) {
                        getAllChartList()
                    }else{
                        handle()
                        sortList()
                        generateCSV()
                    }
                }else{
                    // A failed or empty reply resends the same chart, since chartProcess is
                    // unchanged. After three retries across the whole run, the next failure calls
                    // handle, shows the failure toast and drops the charts collected so far.
                    if (exportChartRefreshing > 0) {
                        exportChartRefreshing -= 1
                        getAllChartList()
                    }else{
                        handle()
                        activity?.runOnUiThread {
                            Toast.makeText(getActivity(), "Export data failed, please try again.", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }

            chartProcess = 0
            getAllChartList()
        }
    }

    /**
     * Maps a menu position to a new DeviceMenuParameterItem, so callers never share an item.
     * configurationSettingModel relies on this numbering: 1-12 are the device parameters, 13 is
     * PSD and 14 is lockDevice. Any other position gives a hidden item named "error".
     */
    internal fun chooseMenuParameter(location:Int): DeviceMenuParameterItem {

        val item: DeviceMenuParameterItem
        when (location) {
            1 -> {
                item = DeviceMenuParameterItem(
                    "CSP",
                    248.0,
                    -58.0,
                    1,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Cooling Set Point"
                item.detailIntroduce = item.detailLabel
                item.confirmAction = ConfirmAction.INVALID
                // Returns a warning when the current HSP is at or above the new CSP, and null
                // otherwise; e.g. with HSP 40, a CSP of 40 warns and 41 returns null. If
                // findValueByName finds no HSP, no check is made.
                item.confirmChangeString = { _: String, value: Double ->
                    val HSP = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].settingParameterModel.findValueByName("HSP")
                    if (HSP != null && HSP >= value) {
                        "The CSP value shouldn't less than HSP value!"
                    } else {
                        null
                    }
                }
            }
            2 -> {
                item = DeviceMenuParameterItem(
                    "HSP",
                    248.0,
                    -58.0,
                    2,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Heating Set Point"
                item.detailIntroduce = item.detailLabel
                item.confirmAction = ConfirmAction.INVALID
                // Warns only when the new HSP is above the current CSP, so equal values pass: with
                // CSP 40, an HSP of 40 returns null and 41 warns. If CSP is not found, no check is
                // made.
                item.confirmChangeString = { _: String, value: Double ->
                    val CSP = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].settingParameterModel.findValueByName("CSP")
                    if (CSP != null && CSP < value) {
                        "The HSP value shouldn't greater than CSP value!"
                    } else {
                        null
                    }
                }
            }
            3 -> {
                item = DeviceMenuParameterItem(
                    "AH",
                    248.0,
                    -58.0,
                    5,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "High Temp Alarm"
                item.detailIntroduce = item.detailLabel
            }
            4 -> {
                item = DeviceMenuParameterItem(
                    "AL",
                    248.0,
                    -58.0,
                    6,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Low Temp Alarm"
                item.detailIntroduce = item.detailLabel
            }
            5 -> {
                item = DeviceMenuParameterItem(
                    "CDF",
                    58.0,
                    0.0,
                    3,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Cooling Differential"
                item.detailIntroduce = "For cooling, the output will be OFF when the temp is below the set point (CSP), and will be ON again when the temp rises over CSP + CdF"
            }
            6 -> {
                item = DeviceMenuParameterItem(
                    "HDF",
                    58.0,
                    0.0,
                    4,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Heating Differential"
                item.detailIntroduce = "For Heating, the output will be OFF when the temp is over the set point (HSP), and will be on again when the temp drops below HSP - HdF"
            }
            7 -> {
                item = DeviceMenuParameterItem(
                    "AS",
                    12.0,
                    0.0,
                    7,
                    DisplayMode.DIGIT_MODE
                )
                item.detailLabel = "Cooling Anti-short"
                item.detailIntroduce = "Cooling anti-short is the delay time to turn the cooling load ON, It is for compressor based cooling load only. It establishes the minimum time that the cooling output remains open before close again. Unit is by minute."
            }
            8 -> {
                item = DeviceMenuParameterItem(
                    "SFA",
                    2.0,
                    0.0,
                    10,
                    DisplayMode.DIGIT_MODE
                )
                item.detailLabel = "Sensor Failure Operation"
                item.detailIntroduce = "SFA defines the output status if sensor fails."
                // The stored value is cut to an Int before matching, so 1.7 counts as 1; 0 and 1
                // have their own labels, and any other value, such as 2, shows On - Off.
                // optionIntroduce below follows the same mapping.
                item.options = { value:Double->
                    when (value.toInt()) {
                        0 -> "Off - Off"
                        1 -> "Off - On"
                        else -> "On - Off"
                    }
                }
                item.optionIntroduce = {value:Double->
                    when (value.toInt()) {
                        0 -> ": cooler off, heater off"
                        1 -> ": cooler off, heater on"
                        else -> ": cooler on, heater off"
                    }
                }
            }
            9 -> {
                item = DeviceMenuParameterItem(
                    "OFS",
                    50.0,
                    -50.0,
                    8,
                    DisplayMode.DECIMAL_MODE
                )
                item.detailLabel = "Temp Offset"
                item.detailIntroduce = "This offset is used to compensate the display error produced by the sensor or input signal itself. For example, if the unit displays 37F when the actual temp is 32F, set OFS to -5. then its display will show 32F."
            }
            10 -> {
                item = DeviceMenuParameterItem(
                    "C-F",
                    1.0,
                    0.0,
                    9,
                    DisplayMode.DIGIT_MODE
                )
                item.detailLabel = "Temp Unit (℃ or ℉)"
                item.detailIntroduce = item.detailLabel
                // Values other than 0 and 1 show an empty label.
                item.options = {value:Double->
                    when (value.toInt()) {
                        0 -> "℃"
                        1 -> "℉"
                        else -> ""
                    }
                }
            }
            11 -> {
                item = DeviceMenuParameterItem(
                    "LGC",
                    2.0,
                    0.0,
                    21,
                    DisplayMode.DIGIT_MODE
                )
                item.detailLabel = "Control Logic"
                item.detailIntroduce = "In reverse logic modes (R-C, R-H), user can choose either the cooling relay or heating relay to drive an external load. The relay will be energized when the temp is within the range set by CSP and HSP, as well as their differential bands CDF and HDF. See manual for detail."
                // 0, 1 and 2 map to the three logic modes; any other value gives empty text in
                // both the label and the description.
                item.options = {value:Double->
                    when (value.toInt()) {
                        0 -> "NOR"
                        1 -> "R-C"
                        2 -> "R-H"
                        else -> ""
                    }
                }
                item.optionIntroduce = {value:Double->
                    when (value.toInt()) {
                        0 -> ": Normal control logic"
                        1 -> ": Reversed logic, cool socket"
                        2 -> ": Reversed logic, heat socket"
                        else -> ""
                    }
                }
            }
            12 -> {
                item = DeviceMenuParameterItem(
                    "RST",
                    1.0,
                    0.0,
                    22,
                    DisplayMode.DIGIT_MODE
                )
                item.detailLabel = "Factory Reset"
                item.detailIntroduce = item.detailLabel
                item.options = {value:Double->
                    when (value.toInt()) {
                        0 -> "No"
                        1 -> "Yes"
                        else -> ""
                    }
                }
                // The confirmation text is built only when the new value is 1.0 (Yes), with the
                // given alias filled in; choosing 0 returns null.
                item.confirmAction = ConfirmAction.RESET
                item.confirmChangeString = { alias: String, value: Double ->
                    if (value == 1.0) {
                        "Are you sure you want to restore the $alias to its factory settings?"
                    } else {
                        null
                    }
                }
            }
            13 -> {
                // Uses HIDDEN_MODE, as do item 14 and the fallback item.
                item = DeviceMenuParameterItem(
                    "PSD",
                    999.0,
                    100.0,
                    23,
                    DisplayMode.HIDDEN_MODE
                )
                item.detailLabel = "Device Assess Password"
                item.detailIntroduce = item.detailLabel
            }
            14 -> {
                item = DeviceMenuParameterItem(
                    "lockDevice",
                    1.0,
                    0.0,
                    24,
                    DisplayMode.HIDDEN_MODE
                )
            }
            else -> {
                // Fallback for positions outside 1 to 14; neither menu builder asks for one.
                item = DeviceMenuParameterItem(
                    "error",
                    0.0,
                    0.0,
                    0,
                    DisplayMode.HIDDEN_MODE
                )
            }
        }
        
        
        return item
    }
}
