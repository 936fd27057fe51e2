package com.bralevo.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
abstract class DeviceDao {
    @Query("SELECT * FROM device ORDER BY deviceId")
    abstract fun getAll(): List<DeviceEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrReplace(devices: List<DeviceEntity>)

    @Query("DELETE FROM device")
    abstract fun deleteAll()

    /** The list as it stands replaces every saved row, so deletions and renumbering are kept. */
    @Transaction
    open fun replaceAll(devices: List<DeviceEntity>) {
        deleteAll()
        insertOrReplace(devices)
    }
}
