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
