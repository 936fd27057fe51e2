/*
 * Declares five drawer entry constants, the last one named Null.
 */
package com.bralevo.Enum

enum class DrawerItem {
    Help,
    Feedback,
    About,
    Exit,
    Null,
}
