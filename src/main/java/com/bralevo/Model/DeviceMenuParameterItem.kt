/*
 * Holds one device parameter with its bounds, location and current value, and turns the value or a
 * bound into display text. displayValue picks the number by DisplayKind, tries the options
 * callback first, then formats by DisplayMode using speciousOptions and unitString. Every callback
 * defaults to returning null, so callers assign their own to supply option text, units or
 * confirmation text.
 */
package com.bralevo.Model

import com.bralevo.Enum.ConfirmAction
import com.bralevo.Enum.DisplayKind
import com.bralevo.Enum.DisplayMode

// 参数类，用于表示一个参数的相关信息
class DeviceMenuParameterItem @JvmOverloads constructor(
    var name: String,                  // 参数的名称
    var upper: Double,                 // 参数的上限值
    var lower: Double,                 // 参数的下限值
    var location: Int,                 // 参数在设备中的位置
    var valueMode: DisplayMode,        // 参数的值的显示方式
    var unit: Double? = null           // 参数的单位，为空表示无单位
) {
    var detailIntroduce: String? = null  // 参数的详细信息
    var detailLabel: String? = null      // 参数的标签信息
    var value: Double = 0.0              // 参数的当前值
    var mirrorValue: Double = 0.0        // 参数的镜像值
    //显示选项转换函数, 用于将选项序号转换为可显示选项
    var options: (Double) -> String? = {
        null
    }
    //选项介绍函数
    var optionIntroduce: (Double) -> String? = {
        null
    }

    /**
     * Default yields null for any old and new value pair.
     */
    var confirmChangeString:(oldValue: String, newValue:Double)->String? = {
        _, _ ->
        null
    }
    var confirmAction = ConfirmAction.RESET
    /**
     * Only called when unit is non-null; a null result leaves no unit text.
     */
    var unitString:(Double)->String? = {
        null
    }

    // 取参数的期望显示值
    fun displayValue(kind: DisplayKind): String {
        // 根据参数种类，选取对应的值
        val value = when (kind) {
            // The local is still being initialised here, so value names the property.
            DisplayKind.Value -> value
            DisplayKind.Upper -> upper
            DisplayKind.Lower -> lower
        }

        // 尝试使用期望的 options 来取得期望的值，如果 options 有对应的值，此值为参数固定回复值，直接返回
        options(value)?.let {
            // Options win over every mode, so even a hidden value shows its option text.
            return it
        }
        // 参数的单位，如果没有单位，默认为空字符串
        val unit = (unit?.run { unitString(toDouble()) }) ?: ""
        // 对 valueMode 进行匹配
        return when (valueMode) {
            // 针对不同的显示模式，对参数值进行对应的显示转换
            DisplayMode.DECIMAL_MODE -> speciousOptions(value) ?: "$value$unit"
            // Truncates toward zero: 12.7 shows as "12" plus any unit text.
            DisplayMode.DIGIT_MODE -> speciousOptions(value) ?: "${value.toInt()}$unit"
            // Masks only the current value; bounds print as bare integers, skipping
            // speciousOptions and unit.
            DisplayMode.HIDDEN_MODE -> if (kind == DisplayKind.Value) {
                "***"
            } else {
                "${value.toInt()}"
            }
            // Reads the number as seconds, ignoring unit: 125 gives "02:05".
            DisplayMode.TIMER_MODE -> {
                val valueInt = value.toInt()
                // Minutes are not capped at 59, so 6000 gives "100:00".
                val minutesInt = valueInt / 60
                val minutesStr = if (minutesInt < 10) {
                    "0$minutesInt"
                } else {
                    "$minutesInt"
                }
                val secondsInt = valueInt % 60
                val secondsStr = if (secondsInt < 10) {
                    "0$secondsInt"
                } else {
                    "$secondsInt"
                }
                "$minutesStr:$secondsStr"
            }
        }
    }

    //选项转换函数
    var speciousOptions: (Double) -> String? = {
        null
    }
}
