/*
 * Stores one device row in Room, keyed by the deviceId and deviceMac columns embedded from
 * DeviceInfo, with step times, current point lists and two earlier generations of them. Writes go
 * through updateOrInsert, which needs the shared dao set beforehand and otherwise does nothing.
 */
package com.bralevo.database

import androidx.room.ColumnInfo
import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.Ignore
import com.bralevo.Model.SettingParameterModel
import java.util.Date
import kotlin.concurrent.thread

@Entity(
    tableName = "device",
    primaryKeys = ["deviceId", "deviceMac"]
)
class DeviceEntity (
    @Embedded var deviceInfo: DeviceInfo
) {
    /**
     * Kept out of the table, so each row read back starts with a fresh, uninitialized model.
     */
    @Ignore var settingParameterModel: SettingParameterModel  = SettingParameterModel()
    @ColumnInfo var lastPlotTime: Date = Date()
    @ColumnInfo var fromLastTime: Int = 0
    @ColumnInfo var fromLastTime_v2: Int = 0
    /**
     * Eight step times, each defaulting to 10.0, stored as JSON text.
     */
    @ColumnInfo var stepSetTime: DoubleArray = DoubleArray(8){10.0}
    @ColumnInfo var graphPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var setPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var graphPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var setPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var outPoint: ArrayList<Int> = arrayListOf()
    @ColumnInfo var lastGraphPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var lastSetPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var lastGraphPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var lastSetPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var lastOutPoint: ArrayList<Int> = arrayListOf()
    @ColumnInfo var last2GraphPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var last2SetPoints: ArrayList<Int> = arrayListOf()
    @ColumnInfo var last2GraphPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var last2SetPoints_v2: ArrayList<Int> = arrayListOf()
    @ColumnInfo var last2OutPoint: ArrayList<Int> = arrayListOf()

    /** Saves this row off the main thread, through the DAO the view model opened. */
    fun updateOrInsert() {
        // With no DAO assigned the save is skipped silently; the insert runs on a new thread, so
        // the call returns before the row is written.
        val dao = DeviceEntity.dao ?: return
        thread { dao.insertOrReplace(listOf(this)) }
    }

    companion object {
        @Volatile var dao: DeviceDao? = null
    }
}
