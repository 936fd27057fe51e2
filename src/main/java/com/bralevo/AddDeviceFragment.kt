/*
 * Lets the user pair new devices over the phone's current Wi-Fi network and merges what is found
 * into the shared device list. On each resume the screen reads the SSID and band from WifiManager.
 * When the add button is pressed, it sends an EASY_CONFIG request through MainActivity with the
 * entered name and password and a callback. Each result returns to handleEasyConfigResult, which
 * updates or appends entries in the activity-scoped EquipmentViewModel and then finishes,
 * schedules another probe after two seconds, or gives up. A non-cancelable progress dialog stays
 * up during the exchange and keeps the screen on until the fragment pauses.
 */
package com.bralevo

import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.graphics.Color
import android.location.LocationManager
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider

import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.Model.RequestParam
import com.bralevo.database.DeviceEntity
import com.bralevo.database.DeviceInfo
import com.bralevo.viewmodel.EquipmentViewModel

/**
 * Views and the dialog are bound in onCreateView, so onResume and every click handler depend on it
 * having run first.
 */
class AddDeviceFragment : Fragment() {

    /**
     * Obtained from the activity, so the device list it holds is the same instance that other
     * fragments of that activity see.
     */
    lateinit var mViewModel: EquipmentViewModel
    lateinit var editTextSSID: EditText
    lateinit var editTextPassword: EditText
    private lateinit var editTextFrequency: EditText
    private lateinit var touchView: View
    private lateinit var visibleView: ImageView
    private lateinit var mWifiInfo: WifiInfo
    private lateinit var mWifiManager: WifiManager
    /**
     * Set by refreshEditText and true only when the band reads as 2.4 GHz; a false value adds a
     * warning toast but does not block setup.
     */
    private var frequencyValid = true
    /**
     * Number of extra probe rounds still allowed after a result with no new device; counted down
     * in handleEasyConfigResult and forced to 0 by the dialog's Cancel button.
     */
    var probeListTolerate = 5
    private var passwordVisible = false
    /**
     * Built once in setProgressDialog and reused for every attempt through show and cancel.
     */
    private lateinit var dialog: AlertDialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { activity ->
            mViewModel = ViewModelProvider(activity).get(EquipmentViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                               container: ViewGroup?,
                               savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_add_device, container, false)
        setToolBar(view)
        view.findViewById<Button>(R.id.addDevice_button).setOnClickListener(
            { addDeviceButtonOnClick()}
        )
        mWifiManager = (activity as MainActivity).applicationContext.getSystemService(Context.WIFI_SERVICE)
                as WifiManager
        editTextSSID = view.findViewById(R.id.addDevice_SSID_editText)
        editTextFrequency = view.findViewById(R.id.addDevice_frequency)
        touchView = view.findViewById(R.id.addDevice_touchView)
        touchView.setOnClickListener{
            makePasswordVisible()
        }
        visibleView = view.findViewById(R.id.addDevice_visible_imageView)
        editTextPassword = view.findViewById(R.id.addDevice_PSD_editText)
        // Must run before any showDialog or closeDialog call, because both use the lateinit
        // dialog.
        setProgressDialog()
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreateView, so mWifiManager is already set; it also assigns mWifiInfo,
        // which getWifiSSID reads.
        refreshEditText()
    }

    override fun onPause() {
        // The keep-screen-on flag added by showDialog is removed only here, not when the dialog
        // closes.
        super.onPause()
        (activity as MainActivity).window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Re-registers every device in the view model with the network layer on leaving, matching
        // the deleteAllDeviceFromNetwork call made before each configuration request.
        mViewModel.addAllDeviceToNetwork()
    }

    override fun onDestroyView() {
        // Reverses the bar tint that adaptToolbarColor animated on entry, going from dark gray
        // back to light gray.
        super.onDestroyView()
        (activity as MainActivity).tintSystemBarsAnimation(
            R.color.DarkGray,
            R.color.LightGray,
            TintSystemBarBackgroundColor.ANIMATION_FAST
        )
    }

    /**
     * Toggles between plain and masked password text; HideReturnsTransformationMethod shows
     * characters as typed, and the icon is swapped to match the new state.
     */
    private fun makePasswordVisible(){
        if (!passwordVisible){
            passwordVisible = true
            visibleView.setImageResource(R.drawable.ic_visibility_black_30dp)
            editTextPassword.transformationMethod = HideReturnsTransformationMethod.getInstance()
        } else {
            passwordVisible = false
            visibleView.setImageResource(R.drawable.ic_visibility_off_black_30dp)
            editTextPassword.transformationMethod = PasswordTransformationMethod.getInstance()
        }

    }

    private fun refreshEditText(){
        // Read on each resume, as the phone may have joined another network or band meanwhile.
        mWifiInfo = mWifiManager.connectionInfo
        // The add button checks the same disabled state before sending, so this prompt text is not
        // sent as a network name while Wi-Fi is off.
        if (mWifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED){
            editTextFrequency.setText("  ")
            editTextSSID.setText("Please connect internet")
        } else {
            editTextSSID.setText(getWifiSSID().replace("\"", ""))
            // Only the first character of the frequency in MHz is used: 2412 gives "2" and 5180
            // gives "5", while an unknown value such as -1 gives "-" and falls to the last branch.
            val frequency = mWifiInfo.frequency.toString().substring(0,1)
            if (frequency == "2"){
                frequencyValid = true
                editTextFrequency.setText("2.4Ghz")
                editTextFrequency.setTextColor(ContextCompat.getColor(activity as MainActivity, R.color.DrawerTextColor))
            }
            else if (frequency == "5"){
                frequencyValid = false
                editTextFrequency.setText("5Ghz")
                // Red marks the 5 GHz band.
                editTextFrequency.setTextColor(Color.RED)
            }
            else {
                // Any other band, including Wi-Fi on with no connection, counts as invalid and
                // replaces the SSID with a prompt.
                frequencyValid = false
                editTextFrequency.setText("")
                editTextSSID.setText("Please connect Wi-Fi")
            }
        }
    }

    private fun addDeviceButtonOnClick(){
        // Guards run in order, first the permission flag from the view model and then Wi-Fi off; a
        // request is sent only when both pass.
        if (!mViewModel.essentialPermissionGranted){
            Toast.makeText(
                activity as MainActivity, "Permission is necessary to add new devices."
            , Toast.LENGTH_SHORT)
                .show()
        } else if (mWifiManager.wifiState == WifiManager.WIFI_STATE_DISABLED){
            Toast.makeText(
                activity as MainActivity,
                "Connect to Wi-Fi before you add a new device!"
                , Toast.LENGTH_SHORT).show()
        } else {
            // A 5 GHz or unknown band only shows a warning, and setup still goes ahead.
            if (!frequencyValid){
                Toast.makeText(
                    activity as MainActivity,
                    "If you are setting up a NEW device, make sure your cell phone have connected to a 2.4G WiFi hotspot."
                    , Toast.LENGTH_SHORT).show()
            }
            showDialog()
            // Each tap gets a fresh budget of 5 retries, used by handleEasyConfigResult.
            probeListTolerate = 5
            val param = RequestParam()
            // Name and password are taken from the text boxes as they stand, so an SSID the user
            // has edited is what gets sent.
            param.wifiName = editTextSSID.text.toString()
            param.password = editTextPassword.text.toString()
            param.handleEasyConfig = { deviceList -> handleEasyConfigResult(deviceList) }
            // Devices are removed from the network layer before the request and added back by
            // addAllDeviceToNetwork when a result arrives or the fragment is destroyed.
            mViewModel.deleteAllDeviceFromNetwork()
            (activity as MainActivity).networkRequestQueue(RequestCommand.EASY_CONFIG, param)
        }

    }

    private fun simulatorDevice(): ArrayList<DeviceInfo>{
        val deviceList = ArrayList<DeviceInfo>()
        deviceList.add(DeviceInfo(0,"02:00:00:00:00:01", null))
        deviceList[0].deviceType = 10
        deviceList[0].name = "DevDebug"
        deviceList.add(DeviceInfo(0,"02:00:00:00:00:02", null))
        deviceList[1].deviceType = 2
        deviceList[1].name = "DevDebug"
        return deviceList
    }

    private fun addDemoDevice(): ArrayList<DeviceInfo>{
        val deviceList = ArrayList<DeviceInfo>()
        deviceList.add(DeviceInfo(0,"11:11:11:11:11:11", "SYL2615Dev"))
        deviceList[0].deviceType = 9000
        deviceList[0].name = "DevDebug"
        deviceList[0].customB = 2
        return deviceList
    }

    /**
     * Matches each returned device to the view model list by MAC. On a match, the device's no
     * becomes that index and the listed fields are copied onto the existing entry; without one,
     * the device is appended with no equal to the old list size, for example 3 for a list of
     * three. If the list holds a MAC twice, the later index wins. A MAC repeated in the result is
     * appended once and then matched by its second copy.
     */
    internal fun handleEasyConfigResult(deviceList: ArrayList<DeviceInfo>?) {
        var foundNewDevice = false
        Log.d("BLeasyconfig", deviceList.toString())
        if (!deviceList.isNullOrEmpty()){
            for (device in deviceList) {
                if (device.alias == null || device.alias == "") {
                    device.alias = "unknown"
                }
                // These defaults persist only for new devices, since a matched device copies just
                // the listed fields onto the existing entry.
                device.parameters = DoubleArray(50) { 0.0 }
                device.equipmentStatus = 3
                var matched = 0
                for (i in 0 until mViewModel.deviceArrayList.size){
                    if (device.mac == mViewModel.deviceArrayList[i].deviceInfo.mac){
                        device.no = i
                        mViewModel.deviceArrayList[i].deviceInfo.type = device.type
                        mViewModel.deviceArrayList[i].deviceInfo.name = device.name
                        mViewModel.deviceArrayList[i].deviceInfo.lock = device.lock
                        mViewModel.deviceArrayList[i].deviceInfo.password = device.password
                        mViewModel.deviceArrayList[i].deviceInfo.id = device.id
                        mViewModel.deviceArrayList[i].deviceInfo.subDevice = device.subDevice
                        mViewModel.deviceArrayList[i].deviceInfo.key = device.key
                        matched = 1
                    }
                }
                if (matched == 0){
                    foundNewDevice = true
                    device.no = mViewModel.deviceArrayList.size
                    mViewModel.deviceArrayList.add(
                        DeviceEntity(
                            device
                        )
                    )
                }
                Log.i("BLNetworkMessage", device.toString())
            }
            // The database is refreshed only when something was received; a null or empty result
            // skips it but still re-adds devices to the network below.
            mViewModel.refreshDatabase()
        }
        mViewModel.addAllDeviceToNetwork()
        activity?.runOnUiThread {
            // Success means at least one MAC not already in the list; results that only update
            // known devices count as no new device and lead to a retry.
            if (foundNewDevice){
                closeDialog()
                Toast.makeText(
                    activity, "Add new device succeed!"
                    , Toast.LENGTH_SHORT).show()
                activity?.onBackPressed()
            } else {
                // With the budget of 5 set on each tap, the first request plus five probes gives
                // six results before the failure message; each probe waits 2000 ms and resends
                // through sendProbeList rather than EASY_CONFIG.
                if (probeListTolerate > 0) {
                    probeListTolerate -= 1
                    mViewModel.delay(2000){
                        val param = RequestParam()
                        // Rebuilt from the current text boxes, though only the callback is passed
                        // to sendProbeList.
                        param.wifiName = editTextSSID.text.toString()
                        param.password = editTextPassword.text.toString()
                        param.handleEasyConfig = { deviceList -> handleEasyConfigResult(deviceList) }
                        mViewModel.deleteAllDeviceFromNetwork()
                        mViewModel.sendProbeList(param.handleEasyConfig)
                    }
                } else {
                    // After Cancel sets the budget to 0, the next result without a new device
                    // lands here and also shows the failure toast.
                    closeDialog()
                    Toast.makeText(
                        activity, "Device setup failed!\nPlease re-enter your password, " +
                                "reset the device, and try again.", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    internal fun closeDialog() {
        dialog.cancel()
    }

    private fun showDialog(){
        (activity as MainActivity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        dialog.show()
    }

    private fun setProgressDialog() {
        val view = LayoutInflater.from(activity).inflate(R.layout.plug_progress_dialog, null)
        dialog = AlertDialog.Builder(activity as MainActivity).create()
        // Back presses and outside touches do not close it, so the Cancel button or a result
        // handled in handleEasyConfigResult is the way out.
        dialog.setCancelable(false)
        dialog.setView(view)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
            DialogInterface.OnClickListener { _, _ ->
                val param = RequestParam()
                // Zeroing the budget stops further probe rounds when the next result arrives.
                probeListTolerate = 0
                (activity as MainActivity).networkRequestQueue(RequestCommand.CANCEL_EASY_CONFIG, param)
                closeDialog() })
        view.findViewById<TextView>(R.id.plug_progress_loading_msg)?.text =
            "Processing. Please wait...\nThis will take about 1 minute"
    }

    private fun setToolBar(v: View){
        val toolbar: Toolbar = v.findViewById(R.id.mainToolBar)
        val toolbarTitle: TextView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.title_addDevice)
        toolbarTitle.setTextColor(Color.WHITE)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener{
            activity?.onBackPressed()
        }
        adaptToolbarColor(toolbar, toolbarTitle)
    }

    private fun adaptToolbarColor(toolbar: Toolbar, title: TextView){
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.DarkGray))
        title.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(
            R.color.LightGray, R.color.DarkGray,
            TintSystemBarBackgroundColor.ANIMATION_NORMAL)
    }

    private fun getWifiSSID(): String{
        val mLocationService = (activity as MainActivity).applicationContext
            .getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS being off only triggers a hint toast, and the SSID is still read from whatever the
        // system returns.
        val mGPS: Boolean = mLocationService.isProviderEnabled(LocationManager.GPS_PROVIDER)
        if (!mGPS){
            val toast = Toast.makeText(
                activity, "To load your WIFI name (SSID) automatically," +
                        " please enable your phone's location/GPS", Toast.LENGTH_LONG)
            // The offset is 100 times the display density truncated to an integer, so a density of
            // 2.75 gives 2 and a 200 px shift.
            toast.setGravity(Gravity.CENTER, 0, 100 * Resources.getSystem().displayMetrics.density.toInt())
            toast.show()
        }
        var networkName = mWifiInfo.toString()
        val actualNetworkName = mWifiInfo.ssid.toString()
        // Either branch returns the SSID, and refreshEditText removes quotes again, so both paths
        // end in the same displayed text.
        if (!networkName.contains(actualNetworkName)){
            // Strip the quotes around the SSID when it is not part of the connection info text
            networkName = actualNetworkName.replace("\"", "")
        } else {
            networkName = actualNetworkName
        }
        return networkName
    }
}
