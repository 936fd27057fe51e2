package com.bralevo.database

import androidx.room.ColumnInfo
import androidx.room.Ignore

/**
 * One controller as the device network reports it, with the readings the screens show. Embedded
 * in DeviceEntity: `no` and `mac` are the row's key columns deviceId and deviceMac.
 */
class DeviceInfo(
    @ColumnInfo(name = "deviceId") var no: Int,
    @ColumnInfo(name = "deviceMac") var mac: String,
    var alias: String?
) {
    /*** From the network's probe list ***/
    var type: Int = 0
    var name: String? = null
    var lock: Int = 0
    var password: Int = 0
    var id: Int = 0
    var subDevice: Int = 0
    var key: String? = null

    /*** From the device's own replies ***/
    var deviceType: Int = 0
    var devicePassword: Double = 0.0
    var deviceVersion: Double = 0.0
    var alarm: Int = 0
    var parameters: DoubleArray = DoubleArray(50) { 0.0 }
    var customA: Int? = 0
    var customB: Int? = 0

    @Ignore var mirrorAlias: String? = null
    @Ignore var equipmentStatus: Int = 0
    @Ignore var lastCommunication: Long = 0L

    val lockDevice: Boolean
        get() = lock == 1

    /** Marks a reply just received from the device. */
    fun communicationSuccess() {
        lastCommunication = System.currentTimeMillis()
    }

    /** Online while the last reply is less than ONLINE_WINDOW_MS old. */
    fun communicationStatus(): Boolean =
        System.currentTimeMillis() - lastCommunication < ONLINE_WINDOW_MS

    override fun toString(): String = "DeviceInfo(no=$no, mac=$mac, alias=$alias, type=$type, deviceType=$deviceType)"

    companion object {
        const val ONLINE_WINDOW_MS = 30_000L
    }
}
