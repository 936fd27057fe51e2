package com.bralevo.deviceTD120W

import android.view.View
import android.widget.PopupMenu

import com.bralevo.R

/**
 * The plot's range label: opens the chart range popup, anchored on the label.
 */
class TD120WOnCreateViewListener constructor(val fragment: TD120WFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        val popupMenu = PopupMenu(fragment.activity, v)
        popupMenu.menuInflater.inflate(R.menu.menu_td120w_chart, popupMenu.menu)
        popupMenu.setOnMenuItemClickListener(ChartMenuItemClickListener(this))
        popupMenu.show()
    }
}
