/*
 * Mutable record pairing a mac string, integer command and idle flag.
 */
package com.bralevo.Model

data class DataVerify(
    var mac: String,
    var command: Int,
    var idle: Boolean
)
