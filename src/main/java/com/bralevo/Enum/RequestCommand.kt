package com.bralevo.Enum

enum class RequestCommand {
    FREE,//无状态
    EASY_CONFIG,//闪电配网
    PASS_THROUGH,//透传
    CANCEL_EASY_CONFIG,//取消闪电配网
    DEVICE_UPDATE
}
