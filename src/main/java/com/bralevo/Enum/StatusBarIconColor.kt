/*
 * Two status bar icon colour choices: black and white.
 */
package com.bralevo.Enum

enum class StatusBarIconColor {
    BLACK,
    WHITE
}
