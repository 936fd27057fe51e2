package com.bralevo

import android.Manifest
import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bralevo.Enum.FragmentList
import org.robolectric.shadows.ShadowToast
import android.widget.TextView
import blnetwork.BLNetwork
import com.bralevo.viewmodel.EquipmentViewModel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowWifiInfo
import java.time.Duration

/** Drives the app under Robolectric as a person would: Wi-Fi, permissions, time, and what shows. */
object AppDriver {
    val app: Context get() = RuntimeEnvironment.getApplication()

    /** A fresh stand-in network, the phone on its Wi-Fi, and the MQTT setting on this machine. */
    fun prepare(grant: Boolean = true, mqttHost: String = "tcp://127.0.0.1:1883", frequency: Int = 2437) {
        BLNetwork.reset()
        // Robolectric keeps static fields between tests, and a new Application each test: the
        // view model factory must not keep the last test's one.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(RuntimeEnvironment.getApplication()).apply { if (grant) grantPermissions(*permissions) else denyPermissions(*permissions) }
        app.getSharedPreferences(EquipmentViewModel.SETTINGS, Context.MODE_PRIVATE).edit()
            .putString(EquipmentViewModel.MQTT_HOST, mqttHost).commit()
        val info: WifiInfo = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(BLNetwork.state.ssid)
        shadowOf(info).setFrequency(frequency)
        val wifi = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
        shadowOf(wifi).setConnectionInfo(info)
        wifi.isWifiEnabled = true
    }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Add device with [password] typed in, as a person would; returns the toast that ends it. */
    fun addDevices(activity: MainActivity, password: String = BLNetwork.state.password): String? {
        activity.showFragment(FragmentList.ADD_DEVICE)
        pump(300)
        val add = currentFragment(activity).requireView()
        add.findViewById<EditText>(R.id.addDevice_PSD_editText).setText(password)
        ShadowToast.reset()
        add.findViewById<Button>(R.id.addDevice_button).performClick()
        pumpUntil(30_000) { ShadowToast.getTextOfLatestToast()?.let { it.startsWith("Add new") || it.startsWith("Device setup") } == true }
        pump(300)
        return ShadowToast.getTextOfLatestToast()
    }

    /** Pull to refresh on the device list; returns whether it ended with "Refreshed!". */
    fun pullToRefresh(activity: MainActivity): Boolean {
        val swipe = currentFragment(activity).requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        swipe.isRefreshing = true
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        ShadowToast.reset()
        return pumpUntil(15_000) { ShadowToast.getTextOfLatestToast() == "Refreshed!" } && !swipe.isRefreshing
    }

    /** The device list's rows as their shown texts, one list per device. */
    fun deviceRows(activity: MainActivity): List<List<String>> {
        val list = currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
        list.measure(0, 0); list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).map { shownTexts(list.getChildAt(it)) }.filter { it.isNotEmpty() }
    }

    /** Lets [ms] pass for the app's timers and threads and for the main looper alike. */
    fun pump(ms: Long) {
        var left = ms
        while (left > 0) {
            Thread.sleep(25)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            left -= 25
        }
    }

    /** Pumps until [done] holds, for at most [ms]; returns whether it held. */
    fun pumpUntil(ms: Long, done: () -> Boolean): Boolean {
        var left = ms
        while (left > 0) {
            if (done()) return true
            pump(50)
            left -= 50
        }
        return done()
    }

    /** The texts shown under [view], in layout order. */
    fun shownTexts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        val own = (view as? TextView)?.text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
            ?: (view as? ImageView)?.drawable?.let { shadowOf(it).createdFromResId }?.takeIf { it != 0 }
                ?.let { "[" + app.resources.getResourceEntryName(it) + "]" }
        val children = (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { shownTexts(g.getChildAt(it)) } }
        return listOfNotNull(own) + (children ?: emptyList())
    }

    fun currentFragment(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host)!!.childFragmentManager.fragments.first()
}

/* ---- Device screens (DeviceScreensTest): opening a device screen, its toolbar, the password
   prompt and Preferences' Export row. ---- */

/** Adds the network's devices and lets the list poll until every device told its type and status. */
fun AppDriver.addAndPoll(activity: MainActivity) {
    addDevices(activity)
    pumpUntil(30_000) {
        pullToRefresh(activity)
        activity.mViewModel.deviceArrayList.all { it.deviceInfo.devicePassword != 0.0 }
    }
}

/** Taps the device list's row of the first device of [type] once the list knows its type; returns the screen. */
fun AppDriver.openDevice(activity: MainActivity, type: Int): androidx.fragment.app.Fragment {
    val no = activity.mViewModel.deviceArrayList.indexOfFirst { it.deviceInfo.type == type }
    pumpUntil(30_000) { activity.mViewModel.deviceArrayList[no].deviceInfo.deviceType == type }
    tapDevice(activity, no)
    return currentFragment(activity)
}

/** Taps the card of the device list's row [position]. */
fun AppDriver.tapDevice(activity: MainActivity, position: Int) {
    val list = currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
    list.measure(0, 0); list.layout(0, 0, 1080, 4000)
    list.findViewHolderForAdapterPosition(position)!!.itemView.findViewById<View>(R.id.cell_normal_cardView).performClick()
    pump(300)
}

fun AppDriver.toolbar(activity: MainActivity): androidx.appcompat.widget.Toolbar =
    currentFragment(activity).requireView().findViewById(R.id.mainToolBar)

fun AppDriver.toolbarTitle(activity: MainActivity): String =
    toolbar(activity).findViewById<TextView>(R.id.toolbar_title).text.toString()

/** Picks the toolbar menu item [id] of the current screen. */
fun AppDriver.toolbarItem(activity: MainActivity, id: Int) {
    toolbar(activity).menu.performIdentifierAction(id, 0)
    pump(300)
}

/** Taps the toolbar's back arrow. */
fun AppDriver.toolbarBack(activity: MainActivity) {
    val bar = toolbar(activity)
    (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
    pump(300)
}

/** Types [password] into the open password prompt and presses OK. */
fun AppDriver.enterPassword(password: String) {
    val prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    prompt.findViewById<EditText>(R.id.editText)!!.setText(password)
    prompt.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
    pump(300)
}

/** The texts of the current screen's list [listId], all rows laid out. */
fun AppDriver.listTexts(activity: MainActivity, listId: Int): List<String> {
    val list = currentFragment(activity).requireView().findViewById<RecyclerView>(listId)
    list.measure(0, 0); list.layout(0, 0, 1080, 8000)
    return shownTexts(list)
}

/**
 * Taps Preferences' Export row and waits for the export to end: returns the share chooser it
 * started, or null when it ended with a toast instead.
 */
fun AppDriver.exportFromPreferences(activity: MainActivity): android.content.Intent? {
    val list = currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.preferences_recyclerView)
    list.measure(0, 0); list.layout(0, 0, 1080, 4000)
    val started = shadowOf(activity)
    // FileProvider caches its roots statically, and each Robolectric test has its own files dir
    (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
        .get(null) as MutableMap<*, *>).clear()
    ShadowToast.reset()
    list.findViewHolderForAdapterPosition(8)!!.itemView.performClick()
    pumpUntil(20_000) {
        started.peekNextStartedActivity() != null ||
            ShadowToast.getTextOfLatestToast()?.let { it.startsWith("Export data failed") || it.startsWith("Please insert") } == true
    }
    pump(200)
    return started.nextStartedActivity
}

/* ---- Type-7 screen, settings and preferences (Wsd1500hScreenTest, SettingsAndPreferencesTest). ---- */

/** The stand-in network's type-7 device. */
val AppDriver.smoker: BLNetwork.DeviceState get() = BLNetwork.state.devices.first { it.type == 7 }

/** Adds the devices and opens the type-7 screen from its row in the list; waits for its first status. */
fun AppDriver.openSmoker(activity: MainActivity): com.bralevo.deviceWSD1500H.WSD1500HFragment {
    addDevices(activity)
    val screen = openDevice(activity, 7)
    pumpUntil(5_000) { activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo].deviceInfo.devicePassword != 0.0 }
    return screen as com.bralevo.deviceWSD1500H.WSD1500HFragment
}

/** Every view under [root], depth first. */
fun AppDriver.viewsUnder(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { viewsUnder(g.getChildAt(it)) } } ?: emptyList())

/** The current screen's shown texts as label -> the text shown after it. */
fun AppDriver.labelled(activity: MainActivity): Map<String, String> {
    val root = currentFragment(activity).requireView()
    viewsUnder(root).filterIsInstance<RecyclerView>().forEach { it.measure(0, 0); it.layout(0, 0, 1080, 8000) }
    return shownTexts(root).zipWithNext().toMap()
}

/** The rows of the current screen's list [listId], all laid out. */
fun AppDriver.rows(activity: MainActivity, listId: Int): List<View> {
    val list = currentFragment(activity).requireView().findViewById<RecyclerView>(listId)
    list.measure(0, 0); list.layout(0, 0, 1080, 8000)
    return (0 until list.childCount).map { list.getChildAt(it) }
}

/** Taps the row of list [listId] that shows [text]. */
fun AppDriver.tapRow(activity: MainActivity, listId: Int, text: String) {
    rows(activity, listId).first { text in shownTexts(it) }.performClick()
    pump(300)
}

/** Types [value] into the settings detail's field and taps the check item. */
fun AppDriver.saveSetting(activity: MainActivity, value: String) {
    rows(activity, R.id.settings_detail_recyclerView).firstNotNullOf { it.findViewById<EditText>(R.id.itemTextView) }.setText(value)
    toolbarItem(activity, R.id.checkImage)
}

/** A tap on [view] that ends at [fraction] of its width. */
fun AppDriver.tapAt(view: View, fraction: Float) {
    view.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, view.width * fraction, view.height / 2f, 0))
    pump(100)
}

/**
 * Runs [block] while the network thread waits, as a real device's reply takes a while: requests
 * made in [block] are queued in order and answered after it.
 */
fun AppDriver.networkHeld(activity: MainActivity, block: () -> Unit) {
    val gate = java.util.concurrent.CountDownLatch(1)
    activity.mViewModel.sendProbeList { gate.await(10, java.util.concurrent.TimeUnit.SECONDS) }
    try { block() } finally { gate.countDown() }
}
