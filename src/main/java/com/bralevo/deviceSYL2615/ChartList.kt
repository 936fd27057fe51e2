/*
 * Holds one exported chart: raw points, shifted copy, time labels and time value.
 */
package com.bralevo.deviceSYL2615

class ChartList {
    var list = arrayListOf<Int>()
    var sortedList = arrayListOf<Int>()
    var sortedTimelist = arrayListOf<String>()
    var time: Int = 0
}
