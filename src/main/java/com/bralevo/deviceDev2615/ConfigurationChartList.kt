/*
 * Holds one block of configuration points and its decoded timestamp.
 */
package com.bralevo.deviceDev2615

import java.util.ArrayList

class ConfigurationChartList () {


    var list = ArrayList<Int>()
    var sortedList = ArrayList<Int>()

    var sortedTimelist = ArrayList<String>()
    var time = 0
}
