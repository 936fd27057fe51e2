/*
 * Four formats displayValue switches on: decimal, integer, masked, minutes:seconds.
 */
package com.bralevo.Enum

enum class DisplayMode {
    DECIMAL_MODE,
    DIGIT_MODE,
    HIDDEN_MODE,
    TIMER_MODE
}
