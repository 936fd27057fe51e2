/*
 * Holds a device's menu parameters in sections. refreshDeviceData runs addActionBeforeRefresh,
 * then sets each item's value through assemblyData by the item's location; afterChangeParameter
 * updates the device password, then calls addChangeItem.
 */
package com.bralevo.Model

import com.bralevo.Enum.DisplayMode
import com.bralevo.database.DeviceInfo

class SettingParameterModel {
    var sp:ArrayList<DeviceMenuParameter> = ArrayList()
    var section: Int = 0
    var row: Int = 0
    var exportData: ((() -> Unit) -> Unit) = {}
    var assemblyData: (ArrayList<Int>, Int) -> Double = { _, _ -> 0.0 }
    var addActionBeforeRefresh: (DeviceInfo) -> Unit = {}
    var addChangeItem: (DeviceInfo, DeviceMenuParameterItem ) -> Unit = { _, _ -> }
    var initialized: Boolean = false
    /**
     * Gives the item at row within sp[section], or null when either index is out of range, e.g.
     * section 2 when only two sections exist.
     */
    val item: DeviceMenuParameterItem? get() {
        return try {
            sp[section].parameters[row]
        }catch(iOut: IndexOutOfBoundsException){
            iOut.printStackTrace();null
        }
    }
    fun refreshDeviceData(info: DeviceInfo, data : ArrayList<Int>){
        addActionBeforeRefresh(info)
        sp.forEach { section ->
            section.parameters.forEach { item ->
                item.value = assemblyData(data, item.location)
                // Decimal-mode items are scaled down by ten, so an assembled 235.0 becomes 23.5.
                if (item.valueMode == DisplayMode.DECIMAL_MODE) item.value/= 10
            }
        }
    }
    fun afterChangeParameter(deviceInfo: DeviceInfo, parameter: DeviceMenuParameterItem ) {
        // Device type 6 names its password item "Password", others use "PSD".
        if (deviceInfo.deviceType == 6){
            if (parameter.name == "Password"){deviceInfo.devicePassword = parameter.value}
        }else {
            if (parameter.name == "PSD"){deviceInfo.devicePassword = parameter.value}
        }
        addChangeItem(deviceInfo, parameter)
    }
    /**
     * The first match in section order wins, and null means no item has that name.
     */
    fun findValueByName(name: String): Double? {
        sp.forEach { section ->
            section.parameters.forEach { item ->
                if( item.name == name) return item.value
            }
        }
        return null
    }
    fun findLocationByName(name: String): Int?{
        sp.forEach { section ->
            section.parameters.forEach { item ->
                if( item.name ==  name) return item.location
            }
        }
        return null
    }
}
