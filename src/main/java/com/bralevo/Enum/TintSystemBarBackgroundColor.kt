/*
 * Four tint constants: three animation variants and one immediate option.
 */
package com.bralevo.Enum

enum class TintSystemBarBackgroundColor {
    ANIMATION_NORMAL,
    ANIMATION_FAST,
    ANIMATION_GLIMPSE,
    IMMEDIATELY
}
