/*
 * Declares two confirm-action constants; DeviceMenuParameterItem defaults confirmAction to RESET.
 */
package com.bralevo.Enum

enum class ConfirmAction {
    RESET,
    INVALID,
}
