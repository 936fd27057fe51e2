/*
 * Applies a chart time-range choice from a popup menu to the prime device and asks the owner's
 * fragment to redraw its chart. The choice is stored in that device's parameters, which the
 * refresh request then reads.
 */
package com.bralevo.deviceTD120W

import android.view.MenuItem
import android.widget.PopupMenu
import com.bralevo.R

class ChartMenuItemClickListener constructor(private val owner: TD120WOnCreateViewListener): PopupMenu.OnMenuItemClickListener{
    override fun onMenuItemClick(item: MenuItem): Boolean {
        // The entry is picked by primeDeviceNo on each click, so the range applies to whichever
        // device is prime at that moment.
        val deviceEntity = owner.fragment.mViewModel.deviceArrayList[owner.fragment.mViewModel.primeDeviceNo]
        // parameters[3] holds the chart time range: 0 = 100 minutes, 1 = one day, 2 = seven days
        when(item.itemId){
            R.id.chart_100m -> {
                deviceEntity.deviceInfo.parameters[3] = 0.0
            }
            R.id.chart_1day -> {
                deviceEntity.deviceInfo.parameters[3] = 1.0
            }
            R.id.chart_7days -> {
                deviceEntity.deviceInfo.parameters[3] = 2.0
            }
        }
        // This runs for any item, so an unrecognized id still refreshes the chart with the range
        // unchanged.
        owner.fragment.actionSendChartRenew()
        return true
    }
}
