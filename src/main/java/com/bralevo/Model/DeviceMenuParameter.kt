/*
 * Titled, mutable list of DeviceMenuParameterItem entries, empty by default.
 */
package com.bralevo.Model

class DeviceMenuParameter(
    var title: String = "",
    var parameters: ArrayList<DeviceMenuParameterItem> = ArrayList()
)
