/*
 * Sets the chart time span from a popup menu. Each of the two known items writes 0.0 or 1.0 into
 * parameters[3] of the prime device, and every click, known or not, then requests a chart renewal.
 */
package com.bralevo.deviceDev2615

import android.view.MenuItem
import android.widget.PopupMenu

import com.bralevo.R

class ViewCreatedMenuListener(
    private val owner: ViewCreatedClick
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem): Boolean {

        val deviceEntity = owner.fragment.mViewModel.deviceArrayList[owner.fragment.mViewModel.primeDeviceNo]
        when (item.itemId) {
            R.id.chart_2hours -> deviceEntity.deviceInfo.parameters[3] = 0.0
            R.id.chart_10hours -> deviceEntity.deviceInfo.parameters[3] = 1.0
        }
        owner.fragment.actionSendChartRenew()
        return true
    }
}
