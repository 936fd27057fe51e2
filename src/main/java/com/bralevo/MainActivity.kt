/*
 * Hosts the navigation drawer and the nav-host screens, and routes device work through a shared
 * EquipmentViewModel. onCreate builds the view model (database load, device id, MQTT client, push
 * token) and resets the font scale. It then either starts the network layer at once or asks for
 * storage and location permissions, starting the layer from the permission result. Fragments call
 * its public methods to queue network requests, navigate, tint the status bar, delete devices or
 * ask for a device password. A drawer pick is only stored on selection and acted on in
 * onDrawerClosed, after the drawer has finished closing.
 */
package com.bralevo

import android.Manifest
import android.animation.ValueAnimator
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.Navigation.findNavController
import com.bralevo.Enum.DrawerItem
import com.bralevo.Enum.FragmentList
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.Model.RequestParam
import com.bralevo.cloud.CloudDevice
import com.bralevo.database.DeviceEntity
import com.bralevo.viewmodel.EquipmentViewModel
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.navigation.NavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

/**
 * The activity registers itself both as the drawer's item listener (in onCreate) and as its
 * DrawerListener (in onStart, removed in onStop).
 */
class MainActivity :
    AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener,
    DrawerLayout.DrawerListener {
    /*** Drawer Properties Start***/
    private val drawerLayout: DrawerLayout by lazy { findViewById(R.id.drawer_layout) }
    private val mDrawer: NavigationView by lazy { findViewById(R.id.drawer_view) }
    /**
     * Carries the drawer pick from onNavigationItemSelected to onDrawerClosed; it is reset to Null
     * before the action runs, so a later close without a new pick does nothing.
     */
    private var selectedDrawerItem = DrawerItem.Null
    /*** Drawer Properties End***/
    /*** View Model Properties ***/
    lateinit var mViewModel: EquipmentViewModel
    /*** Cloud Properties ****/
    private lateinit var databaseCloud: DatabaseReference
    /*** Analytics ***/
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /*** Dialog Properties ***/
    private lateinit var dialog: AlertDialog

    /**
     * Makes text ignore the user's system font size: scaledDensity is set to 1 times density, e.g.
     * density 2.75 gives scaledDensity 2.75. Nothing changes when fontScale is already 1.
     */
    private fun setDefaultScale() {
        // Get current configuration
        val configuration = resources.configuration

        // fontScale is the scale used for text
        if (1.0f != configuration.fontScale) {
            // Set font scale to default
            configuration.fontScale = 1f

            // Adjust the display metrics
            val displayMetrics = DisplayMetrics()
            // Fills the new DisplayMetrics from the default display, so density and densityDpi
            // come from the screen itself.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            displayMetrics.scaledDensity = configuration.fontScale * displayMetrics.density
            // The logical density stays the display's own, e.g. 440 for a density of 2.75.
            configuration.densityDpi = displayMetrics.densityDpi

            // Apply scale settings to the context
            baseContext.resources.updateConfiguration(configuration, displayMetrics)
            Log.i("density","density" + displayMetrics.density + ",  densityDpi:"+configuration.densityDpi)
        }
    }
    /*** Override Functions ***/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_drawer_nav)
        // Must come before checkPermissionsAndInitBLNetwork, which uses mViewModel straight away
        // when the permissions are already granted.
        initEquipmentViewModel()
        setDefaultScale()
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // The item listener is set once here; the drawer-state listener is paired with onStart and
        // onStop.
        mDrawer.setNavigationItemSelectedListener(this)

        checkPermissionsAndInitBLNetwork()

        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    override fun onStart() {
        super.onStart()
        addDrawerListener()
        // Rebuilds the shared dialog on every start, so a password dialog still held in the field
        // is replaced by the progress dialog.
        setProgressDialog()
        Log.i("deviceArrayList","arrayList count = " + mViewModel.deviceArrayList.size)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onStop() {
        super.onStop()
        // onStart adds it again, so each drawer callback runs once.
        drawerLayout.removeDrawerListener(this)
        // Runs on every stop with the current deviceArrayList, as after a probe merge and after
        // deletion.
        mViewModel.refreshDatabase()
    }

    override fun onDestroy() {
        // Pairs with initDatabase in initEquipmentViewModel. The view model can outlive a
        // recreated activity, and the new onCreate calls initDatabase again.
        mViewModel.closeDatabase()
        super.onDestroy()
    }

    /*** Define Private Functions ***/
    private fun getToken() {
        // Asynchronous: mViewModel.token is only set when the callback fires, so it can still be
        // unset just after onCreate. On failure the token is left as it was.
        FirebaseInstanceId.getInstance().instanceId.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.w("fireBase", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new Instance ID token
            val token = task.result?.token
            mViewModel.token = token

            // Log without exposing the token itself
            Log.d("fireBase", "Instance ID token received")

        })
    }

    /**
     * Starts a probe and merges each reported device into the stored device with the same MAC,
     * copying its credentials and identity fields across.
     */
    private fun refreshKeyAndPassword() {
        val param = RequestParam()
        param.handleProbeList = { list ->
            try {
                if (list != null) {
                    if (!list.isEmpty()) {
                        for (mDeviceInfo in list) {
                            // Empty or null aliases get a placeholder, but the alias stays on the
                            // probed object and is not copied to the stored entry.
                            if (mDeviceInfo.alias == null || mDeviceInfo.alias == "") {
                                mDeviceInfo.alias = "unknown"
                            }
                            // Each probed entry gets 50 zeroed parameters and status 3. These too
                            // stay on the probed object only.
                            mDeviceInfo.parameters = DoubleArray(50) { 0.0 }
                            mDeviceInfo.equipmentStatus = 3
                            // Compares every probed device with every stored one. A probed device
                            // with no stored match is not added, and if two stored entries share a
                            // MAC, no ends up as the later index.
                            for (i in mViewModel.deviceArrayList.indices) {
                                val mDevice = mViewModel.deviceArrayList[i]
                                val mDeviceInfoInDatabase = mDevice.deviceInfo
                                if (mDeviceInfo.mac == mDeviceInfoInDatabase.mac) {
                                    mDeviceInfo.no = i
                                    mDeviceInfoInDatabase.type = mDeviceInfo.type
                                    mDeviceInfoInDatabase.name = mDeviceInfo.name
                                    mDeviceInfoInDatabase.lock = mDeviceInfo.lock
                                    mDeviceInfoInDatabase.password = mDeviceInfo.password
                                    mDeviceInfoInDatabase.id = mDeviceInfo.id
                                    mDeviceInfoInDatabase.subDevice = mDeviceInfo.subDevice
                                    mDeviceInfoInDatabase.key = mDeviceInfo.key
                                }
                            }
                        }
                        // Saves only when the list is non-empty, so a null or empty probe result
                        // leaves the database as it was.
                        mViewModel.refreshDatabase()
                    }
                }
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
            } finally {
                // Logs in every case, including null (the size shows as null) and after a caught
                // exception.
                Log.i("onResumeTest", "Probe List Size: " + list?.size)
            }
        }
        mViewModel.sendProbeList(param.handleProbeList)
    }

    private fun addDrawerListener() {
        drawerLayout.addDrawerListener(this)
    }

    /**
     * Entry point for fragments. Every command is dropped while a deletion is pending, so nothing
     * is sent while deviceArrayList indices are about to be renumbered.
     */
    fun networkRequestQueue(command: RequestCommand, param: RequestParam) {
        if (mViewModel.deviceDeletingStopRefresh) {
            return
        }
        when (command) {
            RequestCommand.CANCEL_EASY_CONFIG -> mViewModel.cancelEasyConfig()
            RequestCommand.EASY_CONFIG -> mViewModel.sendEasyConfig(
                param.wifiName,
                param.password
            ) {
                // After easy config completes, a probe run reports devices through
                // handleEasyConfig.
                mViewModel.sendProbeList(param.handleEasyConfig)
            }
            RequestCommand.PASS_THROUGH ->{
                // dataVerify is given the target MAC and the command element before the request
                // goes out.
                mViewModel.dataVerify.mac = param.deviceInfo.mac
                // param.list must have at least two elements, or this throws before anything is
                // sent.
                mViewModel.dataVerify.command = param.list[1]
                mViewModel.sendPassThrough(param.deviceInfo, param.list, param.handlePassThrough)
            }
            RequestCommand.DEVICE_UPDATE -> mViewModel.sendDeviceUpdate(
                param.deviceInfo,
                param.handleLockDevice
            )
            else -> {
            }
        }
    }

    /**
     * Called either straight from onCreate or from the permission result. The flag at the top
     * records that both permissions were granted.
     */
    private fun initBLNetwork() {
        mViewModel.essentialPermissionGranted = true
        val path = applicationContext.filesDir.toString()
        // The network layer is given the app's private files directory.
        mViewModel.initBLNetwork(path)              // step1
        // Only the property is read here; its value is not kept.
        mViewModel.versionSDK                       // step2
        // After 500 ms the probe is started, then every stored device is added to the network.
        mViewModel.delay(500) {       // step3
            refreshKeyAndPassword()        // step4
            mViewModel.addAllDeviceToNetwork()      // Step5 add device To Network
        }
    }

    /**
     * Both permissions must be granted; request code 123 is the one onRequestPermissionsResult
     * checks.
     */
    private fun checkPermissionsAndInitBLNetwork() {
        val requiredPermissions = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION)
        if (ContextCompat.checkSelfPermission(this, requiredPermissions[0]) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(this, requiredPermissions[1]) == PackageManager.PERMISSION_GRANTED) {
            initBLNetwork()
        } else {
            ActivityCompat.requestPermissions(this, requiredPermissions, 123)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // An interrupted request, such as one made again by a recreated activity while the first is
        // still open, gives empty arrays; the open request's own result follows.
        if (requestCode == 123 && grantResults.isNotEmpty()) {
            // grantResults follows the order of requiredPermissions, so index 0 is storage and
            // index 1 is fine location. If either one is denied, the blocking help dialog is
            // shown.
            if (!(grantResults[0] == PackageManager.PERMISSION_DENIED || grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                initBLNetwork()
            } else {
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Help")
                builder.setMessage("""This app must have PHONE,STORAGE,LOCATION permissions in order to establish secured data connection with our server,save exported data to your phone storage and read scanned WiFi results.
Please go to the setting page and grant those permissions""")
                // Back and outside taps can't dismiss the dialog, so the user must choose Exit or
                // Setting, and both of these finish the activity.
                builder.setCancelable(false)
                builder.setNegativeButton("Exit") { _, _ ->
                    finish()
                }
                builder.setPositiveButton("Setting") { _, _ ->
                    val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    // A package: URI opens this app's own details page in system settings.
                    intent.data = Uri.parse("package:$packageName")
                    startActivity(intent)
                    // Zero resource ids turn off the transition animation.
                    overridePendingTransition(0, 0)
                    finish()
                }
                val dialog = builder.create()
                dialog.show()
            }
        }
    }

    private fun initEquipmentViewModel() {
        // ViewModelProvider(this) returns the same instance to a recreated activity, so
        // deviceArrayList and flags survive rotation. initDatabase must come before
        // getFromDatabase.
        mViewModel = ViewModelProvider(this).get(EquipmentViewModel::class.java)
        mViewModel.initDatabase()
        mViewModel.getFromDatabase()
        // Get Android Id
        mViewModel.deviceId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        // Start Mqtt
        mViewModel.mqttInitClient()
        // Get Fire Base Token:
        getToken()
    }

    fun setWindowFlagsForStatusBar() {
        // Clearing translucent status and allowing system bar drawing is needed before
        // window.statusBarColor has any effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
    }

    // Functions For Drawer's Btn Click listener
    fun openDrawer() {
        if (mDrawer != null && drawerLayout != null) {
            // Opens with animation. A pick made in the drawer is handled when it closes, in
            // onDrawerClosed.
            drawerLayout.openDrawer(mDrawer, true)
        }
    }

    fun setStatusBarIconColorImmediately(color: StatusBarIconColor){
        // One view-model flag turns off both status bar methods.
        if (mViewModel.disableStatusBackgroundColor){
            return
        }
        setWindowFlagsForStatusBar()
        if (color == StatusBarIconColor.BLACK) {
            // The light-status-bar flag draws dark icons for light backgrounds.
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        } else {
            // Assigning 0 clears every systemUiVisibility flag, not only the light-status-bar one.
            window.decorView.systemUiVisibility = 0
        }
    }

    fun tintSystemBarsAnimation(fromColor: Int, toColor: Int, process: TintSystemBarBackgroundColor) {
        if (mViewModel.disableStatusBackgroundColor){
            return
        }
        // Blends each ARGB channel between the two colors by the given fraction
        val colorToNext: (startColor: Int, endColor: Int, fraction: Float) -> Int = { startColor, endColor, fraction ->
            val startA = (startColor shr 24) and 0xff
            val startR = (startColor shr 16) and 0xff
            val startG = (startColor shr 8) and 0xff
            val startB = startColor and 0xff
            val endA = (endColor shr 24) and 0xff
            val endR = (endColor shr 16) and 0xff
            val endG = (endColor shr 8) and 0xff
            val endB = endColor and 0xff
            ((startA + (fraction * (endA - startA)).toInt() shl 24)
                    or (startR + (fraction * (endR - startR)).toInt() shl 16)
                    or (startG + (fraction * (endG - startG)).toInt() shl 8)
                    or (startB + (fraction * (endB - startB)).toInt()))
        }
        // fromColor and toColor are color resource ids, resolved here to ARGB values.
        val statusBarColor = ContextCompat.getColor(this, fromColor)
        val statusBarToColor = ContextCompat.getColor(this, toColor)
        setWindowFlagsForStatusBar()
        if (process != TintSystemBarBackgroundColor.IMMEDIATELY) {
            // Each frame blends by the animated fraction; e.g. at 0.5 from 0xFF000000 to
            // 0xFFFFFFFF, alpha stays 255 and each color channel is 0 + (0.5*255).toInt() = 127,
            // giving 0xFF7F7F7F.
            ValueAnimator.ofFloat(0f, 1f).apply {
                addUpdateListener { valueAnimator ->
                    window.statusBarColor = colorToNext(statusBarColor, statusBarToColor, valueAnimator.animatedFraction)
                }
                duration = when (process) {
                    TintSystemBarBackgroundColor.ANIMATION_NORMAL -> 290L
                    TintSystemBarBackgroundColor.ANIMATION_FAST -> 200L
                    TintSystemBarBackgroundColor.ANIMATION_GLIMPSE -> 500L
                    // The check above rules this branch out; it is here because a when used as a
                    // value must cover every enum entry.
                    TintSystemBarBackgroundColor.IMMEDIATELY -> {
                        0L
                    }
                }
            }.start()
        }
        else {
            // IMMEDIATELY skips the animator and sets the final color at once.
            window.statusBarColor = statusBarToColor
        }
    }

    fun showSnackBar() {
        // Stays on screen until dismissed; the Mute action only dismisses it. The anchor view is
        // the layout's main_activity ConstraintLayout.
        val snack = Snackbar.make(findViewById<ConstraintLayout>(R.id.main_activity), "snack bar alarm", Snackbar.LENGTH_INDEFINITE)
        snack.setAction("Mute") { }
        snack.show()
    }

    /**
     * Non-global actions such as action_addDevice or action_preferences_to_main only resolve from
     * a destination that defines them, and navigate throws otherwise.
     */
    fun showFragment(dest: FragmentList) {
        when (dest) {
            FragmentList.ADD_DEVICE -> findNavController(this, R.id.nav_host).navigate(R.id.action_addDevice)
            FragmentList.HELP -> findNavController(this, R.id.nav_host).navigate(R.id.action_global_help)
            FragmentList.ABOUT -> findNavController(this, R.id.nav_host).navigate(R.id.action_global_about)
            FragmentList.DEVICE_TD120W -> findNavController(this, R.id.nav_host).navigate(R.id.action_TD120W_detail)
            FragmentList.DEVICE_SYL2615_DEV_DEMO-> findNavController(this, R.id.nav_host).navigate(R.id.action_Dev2615_detail)
            FragmentList.DEVICE_SYL2615-> findNavController(this, R.id.nav_host).navigate(R.id.action_SYL2615_detail)
            FragmentList.SETTINGS -> findNavController(this, R.id.nav_host).navigate(R.id.action_global_settings)
            FragmentList.PREFERENCES -> findNavController(this, R.id.nav_host).navigate(R.id.action_global_preferences)
            FragmentList.SETTINGS_DETAIL -> {
                // primeDeviceNo must be a valid index. value is copied into mirrorValue before the
                // detail screen opens.
                val mDeviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
                val item = mDeviceEntity.settingParameterModel.item
                if (item != null) {
                    item.mirrorValue = item.value
                }
                findNavController(this, R.id.nav_host).navigate(R.id.action_settings_detail)
            }
            FragmentList.BACK_HOST -> {
                findNavController(this, R.id.nav_host).navigate(R.id.action_preferences_to_main)
                // Navigates back first, blocks networkRequestQueue, and removes the device 200 ms
                // later.
                mViewModel.deviceDeletingStopRefresh = true
                mViewModel.delay(200L) {
                    deleteDevice()
                }
            }
            FragmentList.PREFERENCES_DETAIL -> {
                val mDeviceInfo = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo
                // The current alias is copied into mirrorAlias before the detail screen opens.
                mDeviceInfo.mirrorAlias = mDeviceInfo.alias
                findNavController(this, R.id.nav_host).navigate(R.id.action_preference_detail)
            }
            FragmentList.DEVICE_TH220W -> findNavController(this, R.id.nav_host).navigate(R.id.action_th220w_detail)
            FragmentList.DEVICE_HD220W -> findNavController(this, R.id.nav_host).navigate(R.id.action_hd220w_detail)
            FragmentList.DEVICE_WSD1500H -> findNavController(this, R.id.nav_host).navigate(R.id.action_wsd1500h_detail)
        }
    }

    /** The Preferences' Delete row: back to the device list, then the deletion. */
    fun confirmDelete() {
        showFragment(FragmentList.BACK_HOST)
    }

    /**
     * Same deletion sequence as BACK_HOST, but without navigating.
     */
    fun deleteDeviceByLongClick() {
        mViewModel.deviceDeletingStopRefresh = true
        mViewModel.delay(200L) {
            deleteDevice()
        }
    }

    /**
     * Keeps every entry whose no differs from primeDeviceNo and renumbers survivors in order; e.g.
     * nos 0,1,2 with prime 1 leave two entries numbered 0,1.
     */
    private fun deleteDevice() {
        val tempArrayList = ArrayList<DeviceEntity>()
        var sn = 0
        mViewModel.deviceArrayList.forEach{
            if (it.deviceInfo.no != mViewModel.primeDeviceNo) {
                it.deviceInfo.no = sn++
                tempArrayList.add(it)
            }
        }
        // Runs before the list is replaced, while primeDeviceNo still matches the entry being
        // removed.
        mViewModel.deleteSelectedDeviceFromNetwork()
        // The list is cleared and refilled in place, so holders of the same list object see the
        // result.
        mViewModel.deviceArrayList.clear()
        tempArrayList.forEach { mViewModel.deviceArrayList.add(it) }
        mViewModel.refreshDatabase()
        // Unblocks network requests and raises the view-model flag deviceDeletingRefreshUI.
        mViewModel.deviceDeletingStopRefresh = false
        mViewModel.deviceDeletingRefreshUI = true
    }

    /**
     * Replaces the shared dialog field, so closeDialog and showDialog act on this dialog until
     * onStart builds the progress dialog again. Both Cancel and a wrong password set the switch
     * back to checked.
     */
    fun actionPasswordRequired(switch: Switch?, entity: DeviceEntity, handle: () -> Unit) {
        val dialogBuilderLayout = LayoutInflater.from(this).inflate(R.layout.plug_password_input_dialog, null)
        dialog = AlertDialog.Builder(this).create()
        dialog.setCancelable(false)
        dialog.setView(dialogBuilderLayout)
        dialog.setTitle("Enter password")
        val editText = dialogBuilderLayout.findViewById<EditText>(R.id.editText)
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { _, _ ->
            switch?.isChecked = true
        }
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
            val realPassword = entity.deviceInfo.devicePassword
            try {
                // Input is compared as a Double, so "0123" matches 123.0. Empty or non-numeric
                // text throws NumberFormatException and goes to the error dialog.
                val inputPassword = editText?.text.toString().toDouble()
                if (inputPassword != realPassword)
                    // A mismatch reuses the same error path as unparsable input; handle runs only
                    // on an exact match.
                    throw NumberFormatException("password invalid!")
                handle()
            } catch (e: NumberFormatException) {
                e.printStackTrace()
                switch?.isChecked = true
                val builder = AlertDialog.Builder(this)
                builder.setTitle("Error")
                builder.setMessage("You entered an incorrect password, If you forget the password , you can find it in the device menu 'PSD'.")
                builder.setPositiveButton("OK") { _, _ -> }
                builder.show()
            }
        }
        dialog.show()
    }

    fun closeDialog() {
        // Acts on whichever dialog was built last. If neither onStart nor a password request has
        // run yet, the lateinit field throws.
        dialog.cancel()
    }

    fun showDialog() {
        dialog.show()
    }

    /**
     * Only builds the dialog; showDialog shows it and closeDialog cancels it.
     */
    private fun setProgressDialog() {
        val loadingLayout = LayoutInflater.from(this).inflate(R.layout.plug_progress_dialog, null)
        dialog = AlertDialog.Builder(this).create()
        dialog.setCancelable(false)
        dialog.setView(loadingLayout)

        val loadingMsg = loadingLayout.findViewById<TextView>(R.id.plug_progress_loading_msg)
        loadingMsg?.text = "Loading..."
    }

    /*** Drawer Override Functions  ***/
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The drawer closes first; the stored pick runs in onDrawerClosed. Returning false keeps
        // the item from showing as selected.
        drawerLayout?.closeDrawer(GravityCompat.START)
        when (item.itemId) {
            R.id.drawerID_help -> selectedDrawerItem = DrawerItem.Help
            R.id.drawerID_feedback -> selectedDrawerItem = DrawerItem.Feedback
            R.id.drawerID_about -> selectedDrawerItem = DrawerItem.About
            R.id.drawerID_exit -> selectedDrawerItem = DrawerItem.Exit
            else -> Toast.makeText(this, "Invalid Click!", Toast.LENGTH_LONG).show()
        }
        return false
    }

    /**
     * Overwrites the "tester" child of a fixed database reference with a fixed CloudDevice and
     * shows a toast.
     */
    private fun databaseSaved() {
        // Write a message to the database
        databaseCloud = FirebaseDatabase.getInstance().getReference("aubertest")
        val user = CloudDevice("tester","syl2615","1122334455445566123000")
        databaseCloud.child("tester").setValue(user)
        Toast.makeText(this,"database test: tester" , Toast.LENGTH_SHORT).show()
    }

    override fun onDrawerSlide(drawerView: View, slideOffset: Float) {

    }

    override fun onDrawerOpened(drawerView: View) {

    }

    override fun onDrawerClosed(drawerView: View) {
        // Fires on every close, including a plain swipe shut, which finds Null and does nothing.
        when(selectedDrawerItem) {
            DrawerItem.Null -> Unit
            DrawerItem.Help->{
                selectedDrawerItem = DrawerItem.Null
                showFragment(FragmentList.HELP)
            }
            DrawerItem.Feedback -> {
                selectedDrawerItem = DrawerItem.Null
                feedback()

            }
            DrawerItem.About -> {
                selectedDrawerItem = DrawerItem.Null
                showFragment(FragmentList.ABOUT)
            }
            DrawerItem.Exit -> {
                selectedDrawerItem = DrawerItem.Null
                try {
                    // The cast only serves the log. A null fragment throws TypeCastException, a
                    // ClassCastException subclass, so it lands in the same catch as a failed cast.
                    val currentFragment = supportFragmentManager.findFragmentById(R.id.nav_host)?.childFragmentManager?.fragments?.get(0)
                            ?: throw TypeCastException("null cannot be cast to non-null type com.bralevo.MainFragment")
                    Log.i("testFragment","Current Fragment: " + currentFragment as MainFragment)
                } catch (e :ClassCastException) {
                    e.printStackTrace()
                    Log.i("testFragment","can't cast fragment")
                }
                // Runs whether the cast succeeds or fails.
                finish()
            }
        }
    }

    override fun onDrawerStateChanged(newState: Int) {

    }

    private fun feedback() {
        // The message body starts with the fixed version text, the OS release and the device
        // model.
        val feedback = "Version:2.1.12" + "\n"+ "OS:" + android.os.Build.VERSION.RELEASE + "\n" + "Model:" + android.os.Build.MODEL + "\n\nHi\n\nI would like to share following feedback:\n"

        // ACTION_SENDTO with a mailto URI limits the choice to email apps.
        val emailIntent = Intent(Intent.ACTION_SENDTO)
        emailIntent.data = Uri.parse("mailto:" + "info@company.example")
        emailIntent.putExtra(Intent.EXTRA_CC, "contact@mail.example")
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App Feedback (Android)")
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedback)

        try {
            startActivity(emailIntent)
        } catch (e: Exception) {
            // When no app handles the intent, startActivity throws and this toast shows the
            // address instead.
            Toast.makeText(this,"No email client found on your mobile, please send your feedback to \"info@company.example\"", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }
}
