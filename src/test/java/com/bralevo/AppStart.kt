package com.bralevo

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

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
            println("[start] Add device: " + AppDriver.addDevices(activity))
        }
        // a pull to refresh polls each device at once: the first pass asks new devices their type
        repeat(2) { AppDriver.pullToRefresh(activity) }
        val screen = AppDriver.currentFragment(activity).requireView()
        println("[start] ---- " + AppDriver.currentFragment(activity).javaClass.simpleName + " ----")
        println("[start] " + AppDriver.shownTexts(screen.findViewById(R.id.mainToolBar)).joinToString(" | "))
        AppDriver.deviceRows(activity).forEach { println("[start] " + it.joinToString(" | ")) }
    }
}
