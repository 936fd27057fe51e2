/*
 * Holds one block of chart points and its decoded timestamp.
 */
package com.bralevo.deviceDev2615

import java.util.ArrayList

class ChartDataChartList () {


    var list = ArrayList<Int>()
    var sortedList = ArrayList<Int>()
    var sortedTimelist = ArrayList<String>()
    var time = 0

}
