/*
 * Copies a menu item's value into the device parameters. Only "Temp Unit" writes, to slot 10;
 * "Data Interval" and any other name leave the parameters unchanged.
 */
package com.bralevo.deviceWSD1500H

import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.database.DeviceInfo

object TempUnitSettingUpdater : Function2<DeviceInfo, DeviceMenuParameterItem, Unit> {

    override fun invoke(info: DeviceInfo, item: DeviceMenuParameterItem) {
        when (item.name){
            "Data Interval" -> {}
            "Temp Unit" -> {
                info.parameters[10] = item.value
            }
        }
    }

}
