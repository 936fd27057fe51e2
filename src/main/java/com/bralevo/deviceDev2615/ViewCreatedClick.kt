package com.bralevo.deviceDev2615

import android.view.View
import android.widget.PopupMenu

import com.bralevo.R

/**
 * The plot's range label: opens the chart range popup, anchored on the label.
 */
class ViewCreatedClick(val fragment: Dev2615Fragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val popupMenu = PopupMenu(fragment.activity, v)
        popupMenu.menuInflater.inflate(R.menu.menu_dev2615_chart, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(ViewCreatedMenuListener(this))
        popupMenu.show()
    }
}
