/*
 * Runs the app against a real MQTT broker process, and against a port where nothing listens, and
 * reads each outcome from log lines. The broker test picks a free local port and starts mosquitto
 * on it. It waits until the port accepts connections, points the app at it, and waits for the
 * service to log its connection. It then publishes a probe from a separate Paho client and waits
 * for the probe text in the service's log. The second test expects both the MQTT and the Firebase
 * setup to fail and log it, while the main screen still comes up with no token.
 */
package com.bralevo

import com.bralevo.service.MyMqttService
import com.google.firebase.messaging.FirebaseMessaging
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/** MQTT (with Debian's mosquitto on this machine) and Firebase. */
@RunWith(RobolectricTestRunner::class)
class MqttFirebaseTest {
    /**
     * True once any message logged under the tag contains the text. The pumpUntil loops below call
     * it on each check.
     */
    private fun logged(tag: String, text: String) = ShadowLog.getLogsForTag(tag).any { text in it.msg }

    @Test
    fun withABrokerTheTopicsMessagesAreLogged() {
        // Binding port 0 lets the system pick a free port. The socket is closed at once so the
        // port is free for the broker.
        val port = ServerSocket(0).use { it.localPort }
        val dir = File(System.getProperty("java.io.tmpdir"), "mosquitto-$port").apply { mkdirs() }
        // The broker listens on loopback only, accepts clients without credentials and keeps no
        // state on disk.
        val conf = File(dir, "mosquitto.conf").apply { writeText("listener $port 127.0.0.1\nallow_anonymous true\npersistence false\n") }
        val broker = ProcessBuilder("/usr/sbin/mosquitto", "-c", conf.path).redirectErrorStream(true)
            .redirectOutput(File(dir, "log")).start()
        try {
            // The app is prepared only after a plain socket connect succeeds, since the broker
            // process takes a moment to start listening.
            assertTrue(AppDriver.pumpUntil(5000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess })
            AppDriver.prepare(mqttHost = "tcp://127.0.0.1:$port")
            AppDriver.launch().use { _ ->
                val tag = MyMqttService().logTag
                assertTrue(AppDriver.pumpUntil(10_000) { logged(tag, "connected to") })
                AppDriver.pump(500)
                MqttClient("tcp://127.0.0.1:$port", "test-publisher", MemoryPersistence()).apply {
                    connect()
                    // QoS 1 asks the broker for at-least-once delivery of the probe.
                    publish(MyMqttService().publicTopic, MqttMessage("probe 42".toByteArray()).apply { qos = 1 })
                    disconnect(); close()
                }
                assertTrue(AppDriver.pumpUntil(10_000) { logged(tag, "probe 42") })
            }
        } finally {
            // The broker process is destroyed in finally, so it does not outlive a failed
            // assertion.
            broker.destroy()
        }
    }

    @Test
    fun withoutABrokerOrFirebaseServiceTheAppStillStarts() {
        // This port is freed straight away and nothing listens on it, so the app's connection
        // attempt cannot succeed.
        val closedPort = ServerSocket(0).use { it.localPort }
        AppDriver.prepare(mqttHost = "tcp://127.0.0.1:$closedPort")
        AppDriver.launch().use { c ->
            assertTrue(AppDriver.pumpUntil(10_000) { logged(MyMqttService().logTag, "failed") })
            // Both failures must be logged, and the app must still reach MainFragment with
            // auto-init left on and no token in the view model.
            assertTrue(AppDriver.pumpUntil(30_000) { logged("fireBase", "getInstanceId failed") })
            assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled)
            assertTrue(AppDriver.currentFragment(c.get()) is MainFragment)
            assertTrue(c.get().mViewModel.token == null)
        }
    }
}
