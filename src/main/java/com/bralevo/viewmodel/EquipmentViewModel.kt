/*
 * Keeps the device list and selected index shared by the activity's screens. Outside work runs on
 * three single-thread executors, one each for network requests, easy-config and Room access, all
 * fed through the guarded post extension. The only path back to the main looper is delay. The
 * parsers turn reply frames into DeviceInfo fields and chart points, using signedWord for two-byte
 * values. onCleared disconnects MQTT and stops the network and easy-config executors; the database
 * executor stops only through closeDatabase.
 */
package com.bralevo.viewmodel

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import blnetwork.BLNetwork
import com.bralevo.Model.DataVerify
import com.bralevo.database.AppDatabase
import com.bralevo.database.DeviceEntity
import com.bralevo.database.DeviceInfo
import com.bralevo.service.MyMqttService
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

/**
 * The devices, the device network and the database, shared by the activity's screens. Network
 * replies reach their handlers on the network thread, so callers post view work to the UI thread.
 */
class EquipmentViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * getFromDatabase clears and refills this same list object rather than replacing it.
     */
    var deviceArrayList: ArrayList<DeviceEntity> = ArrayList()
    /**
     * Index into deviceArrayList. Only deleteSelectedDeviceFromNetwork checks its range here;
     * other readers index with it directly.
     */
    var primeDeviceNo: Int = 0
    var token: String? = null
    var deviceId: String? = null
    var essentialPermissionGranted = false
    var disableStatusBackgroundColor = false
    var subMenuTitle: String = ""
    var deviceDeletingStopRefresh = false
    var deviceDeletingRefreshUI = false
    /**
     * sendPassThrough sets idle to false while a pass-through is in flight and back to true before
     * the handler runs.
     */
    var dataVerify = DataVerify("", 0, true)

    /** The payload of the last export block that setChartArray200Compress read. */
    var aryRecover = IntArray(256)

    /** A 16-bit two's complement value at a parameter location of a 0x13 reply. */
    val assemblyData: (ArrayList<Int>, Int) -> Double = { data, location ->
        signedWord(data, 2 + 2 * location).toDouble()
    }

    /**
     * Reads BLNetwork.sdkVersion afresh and logs it on every access.
     */
    val versionSDK: String
        get() = BLNetwork.sdkVersion.also { Log.i(TAG, "SDK version: $it") }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each kind of work has one thread, so requests run in the order they were posted, and a
     * pass-through waits for the reply of the one before it.
     */
    private val network: ExecutorService = Executors.newSingleThreadExecutor()
    private val easyConfigThread: ExecutorService = Executors.newSingleThreadExecutor()
    private val databaseThread: ExecutorService = Executors.newSingleThreadExecutor()
    private var database: AppDatabase? = null
    private var mqttClient: MqttAsyncClient? = null

    /*** Database ***/
    fun initDatabase() {
        // Also sets DeviceEntity.dao to this database's DAO.
        database = AppDatabase.getInstance(getApplication()).also { DeviceEntity.dao = it.deviceDao() }
    }

    /** Loads the saved devices; Room refuses the main thread, so the load runs on its own. */
    fun getFromDatabase() {
        // Returns without change when initDatabase has not run.
        val db = database ?: return
        // get() blocks the caller until the load ends, so the list is replaced only after a
        // successful read; a failure from getAll surfaces here wrapped in ExecutionException.
        val saved = databaseThread.submit<List<DeviceEntity>> { db.deviceDao().getAll() }.get()
        deviceArrayList.clear()
        deviceArrayList.addAll(saved)
    }

    fun refreshDatabase() {
        val db = database ?: return
        // The copy fixes what is written even if the list changes afterwards. The write itself is
        // not awaited.
        val snapshot = ArrayList(deviceArrayList)
        databaseThread.post { db.deviceDao().replaceAll(snapshot) }
    }

    fun closeDatabase() {
        val db = database ?: return
        // The close is queued behind any pending replaceAll and awaited. After shutdown, post
        // drops later refreshDatabase calls.
        databaseThread.submit { db.close() }.get()
        databaseThread.shutdown()
    }

    /*** MQTT ***/
    fun mqttInitClient() {
        val service = MyMqttService()
        // A host saved under MQTT_HOST takes precedence over the service's default; a stored null
        // falls back to the default too.
        val host = getApplication<Application>().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE)
            .getString(MQTT_HOST, service.host) ?: service.host
        try {
            val client = MqttAsyncClient(host, "bralevo-" + (deviceId ?: System.nanoTime()), MemoryPersistence())
            client.setCallback(object : MqttCallback {
                override fun connectionLost(cause: Throwable?) { Log.w(service.logTag, "connection lost", cause) }
                override fun messageArrived(topic: String, message: MqttMessage) {
                    Log.i(service.logTag, "message on $topic: ${String(message.payload)}")
                }
                override fun deliveryComplete(token: IMqttDeliveryToken?) {}
            })
            // The connect times out after 10 seconds. Subscribing to publicTopic, at QoS 1,
            // happens only in onSuccess.
            val options = MqttConnectOptions().apply { isCleanSession = true; connectionTimeout = 10 }
            client.connect(options, null, object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    Log.i(service.logTag, "connected to $host")
                    client.subscribe(service.publicTopic, 1)
                }
                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    Log.w(service.logTag, "connection to $host failed", exception)
                }
            })
            mqttClient = client
        } catch (e: Exception) {
            Log.w(service.logTag, "MQTT client for $host not started", e)
        }
    }

    /*** Device network ***/
    fun initBLNetwork(path: String) {
        BLNetwork.init(path)
    }

    fun delay(ms: Long, block: () -> Unit) {
        // Runs block on the main thread after ms milliseconds; clearing the view model does not
        // cancel it.
        mainHandler.postDelayed({ block() }, ms)
    }

    fun sendEasyConfig(wifiName: String, password: String, done: () -> Unit) {
        easyConfigThread.post {
            // done runs on the easy-config thread, and only when easyConfig returns true.
            // shutdownNow in onCleared drops queued attempts and interrupts the running one.
            if (BLNetwork.easyConfig(wifiName, password, EASY_CONFIG_MS)) done()
        }
    }

    fun cancelEasyConfig() {
        BLNetwork.cancelEasyConfig()
    }

    fun sendProbeList(handle: (ArrayList<DeviceInfo>) -> Unit) {
        network.post {
            val list = ArrayList(BLNetwork.probe().map {
                DeviceInfo(0, it.mac, null).apply {
                    type = it.type
                    name = it.name
                    lock = it.lock
                    password = it.password
                    id = it.id
                    subDevice = it.subDevice
                    key = it.key
                }
            })
            // handle runs on the network thread, after every request posted before this one has
            // finished.
            handle(list)
        }
    }

    fun sendPassThrough(deviceInfo: DeviceInfo, list: ArrayList<Int>, handle: (Boolean, ArrayList<Int>) -> Unit) {
        // Copied on the caller's thread so later edits to list do not change the frame that is
        // sent.
        val frame = ArrayList(list)
        network.post {
            dataVerify.idle = false
            val reply = BLNetwork.passThrough(deviceInfo.mac, frame)
            // The frame must hold at least two entries. A reply counts only when it has two or
            // more entries and echoes frame[1]; for example, a frame with 4 at index 1 needs 4 at
            // reply index 1. Otherwise handle gets false and an empty list.
            val valid = reply != null && reply.size > 1 && reply[1] == frame[1]
            dataVerify.idle = true
            handle(valid, if (valid) ArrayList(reply!!) else ArrayList())
        }
    }

    fun sendDeviceUpdate(deviceInfo: DeviceInfo, handle: (Boolean) -> Unit) {
        network.post { handle(BLNetwork.deviceUpdate(deviceInfo.mac, deviceInfo.name, deviceInfo.lock)) }
    }

    fun addAllDeviceToNetwork() {
        // MACs are read now, on the caller's thread, so devices added to the list afterwards are
        // not in this batch.
        val macs = deviceArrayList.map { it.deviceInfo.mac }
        network.post { macs.forEach { BLNetwork.addDevice(it) } }
    }

    fun deleteAllDeviceFromNetwork() {
        network.post { BLNetwork.removeAllDevices() }
    }

    fun deleteSelectedDeviceFromNetwork() {
        // Returns without a request when primeDeviceNo lies outside deviceArrayList.
        val mac = deviceArrayList.getOrNull(primeDeviceNo)?.deviceInfo?.mac ?: return
        network.post { BLNetwork.removeDevice(mac) }
    }

    /*** Parsers (frame layout: stubs/blnetwork/BLNetwork.kt) ***/
    /** Fills the device at [index] from a 0x01 status reply. */
    fun parseThumbnailFromValidDataList(index: Int, dataList: ArrayList<Int>) {
        val info = deviceArrayList[index].deviceInfo
        // Shorter replies leave the device unchanged. The highest entry read is 43.
        if (dataList.size < 46) return
        // parameters[3] is the chart mode the screens' range popups pick: the reply leaves it
        for (i in 0 until 18) if (i != 3) info.parameters[i] = signedWord(dataList, 2 + 2 * i).toDouble()
        info.alarm = signedWord(dataList, 38)
        // The signed word is in tenths: 0 and 23 give version 2.3.
        info.deviceVersion = signedWord(dataList, 40) / 10.0
        // Unsigned, unlike the other fields: 0x12 and 0x34 give 4660.
        info.devicePassword = (dataList[42] * 256 + dataList[43]).toDouble()
    }

    /** Minutes as hh:mm, e.g. 135 gives "02:15". */
    fun changeToTimeFormat(minutes: Int): String =
        String.format(Locale.ENGLISH, "%02d:%02d", minutes / 60, minutes % 60)

    /** The 101 points of a 0x04 chart block; a missing sample is -1000. */
    fun setChartArray100Uncompress(list: ArrayList<Int>): ArrayList<Int> {
        val points = ArrayList<Int>()
        // Stops early at the end of a short reply, so fewer than 101 points can come back. Any
        // byte but 0xFF is doubled, so 40 gives 80.
        for (i in 2..102) {
            val b = list.getOrNull(i) ?: break
            points.add(if (b == 0xFF) NO_SAMPLE else b * 2)
        }
        return points
    }

    /** The 200 ten-bit points of an export block; its payload stays in aryRecover. */
    fun setChartArray200Compress(list: ArrayList<Int>): ArrayList<Int> {
        // Entries 2 to 257 become the payload, and missing entries read as 0.
        aryRecover = IntArray(256) { list.getOrNull(it + 2) ?: 0 }
        val points = ArrayList<Int>()
        for (i in 0 until 200) {
            var v = 0
            // Point i takes payload bits 10i to 10i+9, reading each byte from its top bit down.
            // Point 0 is byte 0 shifted left by two plus the top two bits of byte 1. Point 199
            // ends at bit 1999, in byte 249.
            for (bit in i * 10 until i * 10 + 10) {
                v = (v shl 1) or ((aryRecover[bit / 8] shr (7 - bit % 8)) and 1)
            }
            // All ten bits set (1023) marks a missing sample.
            points.add(if (v == 0x3FF) NO_SAMPLE else v)
        }
        return points
    }

    /** Requests that arrive after the view model is cleared (a screen's late timer) are dropped. */
    private fun ExecutorService.post(task: () -> Unit) {
        // The catch covers a shutdown that happens between the check and execute. A dropped task's
        // handler is never called.
        if (!isShutdown) try { execute(task) } catch (e: RejectedExecutionException) { Log.w(TAG, "dropped", e) }
    }

    /**
     * Big-endian pair read as 16-bit two's complement: 0xFF and 0xFE make 65534, which toShort
     * turns into -2.
     */
    private fun signedWord(data: List<Int>, at: Int): Int = (data[at] * 256 + data[at + 1]).toShort().toInt()

    override fun onCleared() {
        try {
            // Waits at most 1000 ms for the disconnect, then closes the client either way.
            mqttClient?.let { if (it.isConnected) it.disconnect().waitForCompletion(1000); it.close() }
        } catch (e: Exception) {
            Log.w(TAG, "MQTT close", e)
        }
        // shutdown lets queued network requests finish, while shutdownNow on the easy-config
        // thread discards its queue.
        network.shutdown()
        easyConfigThread.shutdownNow()
        super.onCleared()
    }

    companion object {
        private const val TAG = "EquipmentViewModel"
        const val SETTINGS = "settings"
        const val MQTT_HOST = "mqttHost"
        /**
         * Both chart parsers store this value for a missing point.
         */
        const val NO_SAMPLE = -1000
        const val EASY_CONFIG_MS = 1500L
    }
}
