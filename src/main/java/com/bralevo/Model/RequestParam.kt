/*
 * Mutable bundle of a target device, Wi-Fi name and password, an integer data list and result
 * callbacks, where each callback defaults to doing nothing until a caller assigns one.
 */
package com.bralevo.Model

import com.bralevo.database.DeviceInfo

class RequestParam {
    var deviceInfo: DeviceInfo = DeviceInfo(1, "00.11.22.33.44.55", "20085")  // 用于存储设备信息
    var wifiName = ""  // 用于存储WiFi名称
    var password = ""  // 用于存储WiFi密码
    var handleEasyConfig: (ArrayList<DeviceInfo>) -> Unit = {  }  // 处理设备配置的匿名函数

    var handleProbeList: (ArrayList<DeviceInfo>) -> Unit = {  }  // 处理设备探针列表的匿名函数

    var handlePassThrough: (Boolean, ArrayList<Int>) -> Unit = { _, _ ->  }  // 处理设备透传的数据

    var handleLockDevice: (Boolean) -> Unit = {  }  // 处理设备设备锁逻辑

    var list = ArrayList<Int>()  // 用于透传时，存储数据
}
