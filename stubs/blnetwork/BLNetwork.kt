/*
 * STAND-IN for the vendor's LAN SDK ("BLNetwork") and for the Wi-Fi controllers it reaches. Neither
 * is served anywhere, so this file simulates one Wi-Fi network and the devices on it; the app
 * talks to it only through EquipmentViewModel.
 *
 * Starting state: blnetwork/network.json (beside this file, on the class path), or the file named
 * by the system property "blnetwork.settings". Its fields: ssid, password, sdkVersion, and devices
 * with mac, type, name, lock, password, id, subDevice, key, joined (already on the network),
 * version (x10), alarm, status (18 values), settings (location -> value), limits
 * (location -> [min, max]), mirrors (location -> the status word a write there also sets) and
 * passwordAt (the location whose write changes the device's password).
 *
 * FRAMES. Every value is a byte 0..255; 16-bit words are two's complement, high byte first.
 * Request (12 bytes):  BB cmd a2 a3 a4 a5 a6 a7 a8 a9 44 44
 * Replies start with   BB cmd  and end with 44 44:
 *   0x01 status        BB 01 | p0..p17 (18 words, bytes 2..37) | alarm (38,39) | version x10 (40,41)
 *                      | password (42,43) | 44 44.  p3 is reserved: parameters[3] is the chart mode
 *                      that the app's range popup picks, and the parser leaves it.
 *   0xFF type          BB FF | type word (2,3) | 44 44
 *   0x13 settings      BB 13 | word of location L at bytes 2+2L, 3+2L, L = 0..127 | 44 44
 *   0x20 write         request: a3 = location, a4 a5 = value, a6 a7 = password
 *                      reply:   BB 20 | status word (2,3): 0 done, 1 out of range, 2 bad password
 *                               | location word (4,5) | value word (6,7) | 44 44
 *                      A write at a mirrored location also sets that status word (e.g. the output),
 *                      one at passwordAt also changes the password.
 *   0x04 chart block   request: a4 a5 = block (chart mode * 20 + index), a8 a9 = password
 *                      reply:   BB 04 | 101 points, one byte each (2..102) | time, 32 bits (103..106)
 *                               | 44 44.  Point byte b: 0xFF = no sample, else the value is 2 * b.
 *                      Index i: series i % 5 (0 pit, 1 set value, 2 food, 3 second set value,
 *                      4 output) of period i / 5 (0 current, 1 last, 2 the one before).
 *   54 + n export      BB 36+n | 256 payload bytes (2..257) | 44 44.  Payload bytes 0..249: 200 points
 *                      of 10 bits each, packed high bit first; 0x3FF = no sample. Bytes 254,255: time.
 *                      Block n: series n % 4 (0 pit, 1 set value, 2 food, 3 second set value) of
 *                      period n / 4.
 *   0x21 mute          BB 21 00 00 44 44   (clears the alarm)
 *   0x22 lid           BB 22 00 00 44 44   (status p14 becomes 2)
 * Any other command, a device that is not on the network or not added to the SDK, gets no reply.
 */
package blnetwork

import com.google.gson.Gson
import java.io.File
import java.io.InputStreamReader

object BLNetwork {
    class DeviceState {
        var mac: String = ""
        var type: Int = 0
        var name: String? = null
        var lock: Int = 0
        var password: Int = 0
        var id: Int = 0
        var subDevice: Int = 0
        var key: String? = null
        var joined: Boolean = false
        var version: Int = 10
        var alarm: Int = 0
        var status: IntArray = IntArray(18)
        var settings: MutableMap<String, Int> = mutableMapOf()
        var limits: MutableMap<String, IntArray> = mutableMapOf()
        var mirrors: MutableMap<String, Int> = mutableMapOf()
        var passwordAt: Int = -1
    }

    class NetworkState {
        var ssid: String = ""
        var password: String = ""
        var sdkVersion: String = "1.0"
        var devices: MutableList<DeviceState> = mutableListOf()
    }

    /** A probe result, in the order the network reports its joined devices. */
    data class ProbedDevice(
        val mac: String, val type: Int, val name: String?, val lock: Int, val password: Int,
        val id: Int, val subDevice: Int, val key: String?
    )

    private const val SETTINGS_PROPERTY = "blnetwork.settings"
    private const val DEFAULT_SETTINGS = "/blnetwork/network.json"
    private const val ROUND_TRIP_MS = 20L

    @Volatile var state: NetworkState = load()
        private set
    private val added = mutableSetOf<String>()
    @Volatile private var configRun = 0
    var workPath: String = ""
        private set

    val sdkVersion: String get() = state.sdkVersion

    /** Reads the starting state again: from the file the property names, else the default one. */
    @Synchronized fun reset(json: String? = null) {
        state = if (json != null) Gson().fromJson(json, NetworkState::class.java) else load()
        added.clear()
        configRun++
    }

    private fun load(): NetworkState {
        val path = System.getProperty(SETTINGS_PROPERTY)
        val reader = if (!path.isNullOrEmpty()) File(path).reader()
            else InputStreamReader(BLNetwork::class.java.getResourceAsStream(DEFAULT_SETTINGS)
                ?: return NetworkState())
        return reader.use { Gson().fromJson(it, NetworkState::class.java) }
    }

    fun init(path: String) { workPath = path }

    /**
     * Sends the network's credentials for [durationMs]; devices waiting to join take them and join
     * when they match. Returns false when a cancel or another config stopped it first.
     */
    fun easyConfig(ssid: String, password: String, durationMs: Long): Boolean {
        val run = synchronized(this) { ++configRun }
        val end = System.currentTimeMillis() + durationMs
        while (System.currentTimeMillis() < end) {
            if (configRun != run) return false
            Thread.sleep(20)
        }
        synchronized(this) {
            if (configRun != run) return false
            if (ssid == state.ssid && password == state.password) {
                state.devices.forEach { it.joined = true }
            }
        }
        return true
    }

    @Synchronized fun cancelEasyConfig() { configRun++ }

    @Synchronized fun probe(): List<ProbedDevice> = state.devices.filter { it.joined }.map {
        ProbedDevice(it.mac, it.type, it.name, it.lock, it.password, it.id, it.subDevice, it.key)
    }

    @Synchronized fun addDevice(mac: String) { added.add(mac) }
    @Synchronized fun removeDevice(mac: String) { added.remove(mac) }
    @Synchronized fun removeAllDevices() { added.clear() }

    /** Changes the name and lock the network keeps for a device; false when it is not reachable. */
    @Synchronized fun deviceUpdate(mac: String, name: String?, lock: Int): Boolean {
        val device = reachable(mac) ?: return false
        device.name = name
        device.lock = lock
        return true
    }

    private fun reachable(mac: String): DeviceState? =
        if (mac in added) state.devices.firstOrNull { it.mac == mac && it.joined } else null

    /** Answers one request frame from the device's own state, after a LAN round trip; null when nothing answers. */
    fun passThrough(mac: String, frame: List<Int>): List<Int>? {
        Thread.sleep(ROUND_TRIP_MS)
        return synchronized(this) { answer(mac, frame) }
    }

    private fun answer(mac: String, frame: List<Int>): List<Int>? {
        val device = reachable(mac) ?: return null
        if (frame.size != 12 || frame[0] != 0xBB) return null
        val cmd = frame[1]
        val body = when (cmd) {
            0x01 -> device.status.flatMap { word(it) } + word(device.alarm) + word(device.version) + word(device.password)
            0xFF -> word(device.type)
            0x13 -> (0 until 128).flatMap { word(device.settings[it.toString()] ?: 0) }
            0x20 -> write(device, frame)
            0x04 -> chartBlock(device, frame[4] * 256 + frame[5])
            0x21 -> { device.alarm = 0; listOf(0, 0) }
            0x22 -> { device.status[14] = 2; listOf(0, 0) }
            in 54..85 -> exportBlock(device, cmd - 54)
            else -> return null
        }
        return listOf(0xBB, cmd) + body + listOf(0x44, 0x44)
    }

    private fun word(value: Int): List<Int> = listOf((value shr 8) and 0xFF, value and 0xFF)
    private fun signed(hi: Int, lo: Int): Int = (hi * 256 + lo).toShort().toInt()

    private fun write(device: DeviceState, frame: List<Int>): List<Int> {
        val location = frame[3]
        val value = signed(frame[4], frame[5])
        val status = when {
            frame[6] * 256 + frame[7] != device.password -> 2
            device.limits[location.toString()]?.let { value < it[0] || value > it[1] } == true -> 1
            else -> {
                device.settings[location.toString()] = value
                device.mirrors[location.toString()]?.let { device.status[it] = value }
                if (location == device.passwordAt) device.password = value
                0
            }
        }
        return word(status) + word(location) + word(value)
    }

    /** The value of one series at a sample: the device's current reading, rising to it over time. */
    private fun sample(device: DeviceState, series: Int, period: Int, index: Int, count: Int): Int {
        val target = when (series) {
            0 -> device.status[0]
            1 -> device.status[5]
            2 -> device.status[1]
            3 -> device.status[6]
            else -> device.status[12]
        }
        val step = (2 - period) * count + index + 1
        return if (series == 1 || series == 3) target else target * step / (3 * count)
    }

    private fun chartBlock(device: DeviceState, block: Int): List<Int> {
        val index = block % 20
        val points = (0..100).map {
            val v = sample(device, index % 5, index / 5, it, 101)
            if (v in 0..509) v / 2 else 0xFF
        }
        val time = index / 5 * 101
        return points + word(time shr 16) + word(time and 0xFFFF)
    }

    private fun exportBlock(device: DeviceState, block: Int): List<Int> {
        val payload = IntArray(256)
        var bit = 0
        for (i in 0 until 200) {
            val v = sample(device, block % 4, block / 4, i, 200).let { if (it in 0..1022) it else 0x3FF }
            for (b in 9 downTo 0) {
                if ((v shr b) and 1 == 1) payload[bit / 8] = payload[bit / 8] or (0x80 shr (bit % 8))
                bit++
            }
        }
        val time = block / 4 * 200
        payload[254] = (time shr 8) and 0xFF
        payload[255] = time and 0xFF
        return payload.toList()
    }
}
