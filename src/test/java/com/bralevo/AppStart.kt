package com.bralevo

import android.widget.Button
import android.widget.EditText
import blnetwork.BLNetwork
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/**
 * The README's start: MainActivity under Robolectric on the stand-in device network. It adds the
 * waiting devices with the network's Wi-Fi password (unless -Dstart.add=false), lets the list poll
 * them, and prints what the device list shows. -Dmqtt.host names the MQTT broker.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        if (System.getProperty("start.log") == "true") ShadowLog.stream = System.out
        AppDriver.prepare(mqttHost = System.getProperty("mqtt.host") ?: "tcp://127.0.0.1:1883")
        val activity = AppDriver.launch().get()
        AppDriver.pump(1000)
        if (System.getProperty("start.add") != "false") {
            activity.showFragment(com.bralevo.Enum.FragmentList.ADD_DEVICE)
            AppDriver.pump(500)
            val add = AppDriver.currentFragment(activity).requireView()
            add.findViewById<EditText>(R.id.addDevice_PSD_editText).setText(BLNetwork.state.password)
            add.findViewById<Button>(R.id.addDevice_button).performClick()
            AppDriver.pumpUntil(20_000) { ShadowToast.getTextOfLatestToast() != null }
            println("[start] Add device: " + ShadowToast.getTextOfLatestToast())
        }
        AppDriver.pump(15_000)
        val screen = AppDriver.currentFragment(activity).requireView()
        println("[start] ---- " + AppDriver.currentFragment(activity).javaClass.simpleName + " ----")
        AppDriver.shownTexts(screen).forEach { println("[start] $it") }
    }
}
