/*
 * Holds one chart block: its decoded points, a time value, and sorted copies.
 */
package com.bralevo.deviceWSD1500H

class ChartDataChartList {
    public var time: Int                    = 0
    public var list: ArrayList<Int>         = ArrayList()
    public var sortedList: ArrayList<Int>   = ArrayList()
    public var sortedTimelist               = ArrayList<String>()
}
