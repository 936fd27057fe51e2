/*
 * Chooses whether displayValue formats the current value, upper or lower bound.
 */
package com.bralevo.Enum

enum class DisplayKind {
    Value,
    Upper,
    Lower,
}
