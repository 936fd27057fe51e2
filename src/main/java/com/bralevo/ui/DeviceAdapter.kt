/*
 * Feeds a RecyclerView with one card per DeviceEntity, followed by a single trailing row for
 * adding a device. Cards show the alias, lock and connection state, and type 7 devices also show
 * two temperatures and an alarm state. Clicking a card stores its device number in the
 * MainActivity view model and opens a screen chosen by device type, unless a deletion refresh is
 * under way. A long press asks whether to delete the device. Both holders cast their context to
 * MainActivity, so the list must be hosted there.
 */
package com.bralevo.ui

import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.FragmentList
import com.bralevo.MainActivity
import com.bralevo.R
import com.bralevo.database.DeviceEntity

/**
 * The adapter keeps the list it is given, so later changes to that list appear only after the
 * adapter is notified.
 */
class DeviceAdapter(
    private val deviceArrayList: ArrayList<DeviceEntity>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Every view is looked up as nullable, so a layout without one of these ids leaves that field
     * null and its updates are skipped through the safe calls below.
     */
    class DeviceThumbnailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView? = itemView.findViewById(R.id.cell_main_textView_title)
        val cardView: CardView? = itemView.findViewById(R.id.cell_normal_cardView)
        val leftText: TextView? = itemView.findViewById(R.id.cell_main_textView_leftCorner)
        val rightText: TextView? = itemView.findViewById(R.id.cell_main_textView_rightCorner)
        val statusImage: ImageView? = itemView.findViewById(R.id.cell_main_deviceStatus)
        val deviceImage: ImageView? = itemView.findViewById(R.id.cell_main_deviceType)
        val lockIcon: ImageView? = itemView.findViewById(R.id.cell_main_lock)
    }


    /**
     * The row registers itself as its own click listener once, at creation, so rebinding never
     * stacks listeners.
     */
    class AddBarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {
        init {
            itemView.setOnClickListener(this)
        }

        /**
         * The cast throws if the row's context is not a MainActivity.
         */
        override fun onClick(v: View) {
            (itemView.context as MainActivity).showFragment(FragmentList.ADD_DEVICE)
        }
    }

    /**
     * The extra slot is the add row, so an empty list still has a count of 1 and shows only that
     * row.
     */
    override fun getItemCount():Int {
        return deviceArrayList.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        // With three devices, positions 0 to 2 return 0 and position 3 returns 1.
        return if (position < deviceArrayList.size) 0 else 1
    }

    /**
     * Any view type other than 0 inflates the add row.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            0 -> DeviceThumbnailViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_main_nomal, parent, false)
            )
            else -> AddBarViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.cell_main_add, parent, false)
            )
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val activity = holder.itemView.context as MainActivity
        // Add rows need no binding; only device cards are filled in.
        if(holder.itemViewType == 0){
            val dev = deviceArrayList[position]
            val deviceInfo = dev.deviceInfo
            val normalViewHolder: DeviceThumbnailViewHolder = holder as DeviceThumbnailViewHolder

            // INVISIBLE keeps the icon's space in the layout, so unlocked cards line up with
            // locked ones.
            normalViewHolder.lockIcon?.visibility =
                if (deviceInfo.lockDevice) View.VISIBLE else View.INVISIBLE

            // device type 7 is the SYL2615 smoker controller
            if (deviceInfo.deviceType != 7) {
                normalViewHolder.title?.text = deviceInfo.alias
                // A holder that last showed a type 7 device keeps its picture and readings otherwise.
                normalViewHolder.deviceImage?.setImageResource(R.drawable.image_device_default)
                normalViewHolder.leftText?.text = ""
                normalViewHolder.rightText?.text = ""
                if (deviceInfo.communicationStatus()) {
                    normalViewHolder.statusImage?.setImageResource(R.drawable.image_online)
                } else {
                    normalViewHolder.statusImage?.setImageResource(R.drawable.image_offline)
                }
                normalViewHolder.cardView?.setOnClickListener {
                    // Unlisted types, such as 4, map to null: the device number is still stored,
                    // but no screen opens.
                    val screen = when (deviceInfo.deviceType) {
                        1 -> FragmentList.DEVICE_HD220W
                        2 -> FragmentList.DEVICE_SYL2615
                        3 -> FragmentList.DEVICE_TH220W
                        10 -> FragmentList.DEVICE_TD120W
                        9000 -> FragmentList.DEVICE_SYL2615_DEV_DEMO
                        else -> null
                    }
                    activity.mViewModel.apply {
                        primeDeviceNo = deviceInfo.no
                        // While a deletion refresh is flagged, clicks only record the device
                        // number and do not navigate.
                        if (!deviceDeletingRefreshUI && screen != null)
                            activity.showFragment(screen)
                    }
                }
            } else {
                normalViewHolder.title?.text = deviceInfo.alias
                normalViewHolder.deviceImage?.setImageResource(R.drawable.image_device_syl2615)

                // Indexes 0, 1 and 10 of parameters must exist for a type 7 device, or binding
                // throws.
                val smokerTemp = deviceInfo.parameters[0]
                val foodTemp = deviceInfo.parameters[1]

                // A flag of exactly 0.0 selects the Celsius sign, and any other value selects
                // Fahrenheit.
                var unit = if (deviceInfo.parameters[10] == 0.0) "\u2103" else "\u2109"

                // readings of 30000 and above are shown as N.A.
                normalViewHolder.leftText?.text =
                    if (smokerTemp < 30000) {
                        "Smkr: ${smokerTemp.toInt()}$unit"

                    } else {
                        "Smkr: N.A."
                    }

                // toInt truncates, so a food reading of 145.9 shows as "Food: 145" followed by the
                // unit.
                normalViewHolder.rightText?.text =
                    if (foodTemp < 30000) {
                        "Food: ${foodTemp.toInt()}$unit"
                    } else {
                        "Food: N.A."
                    }

                // Type 7 cards always open the WSD1500H screen, whatever their parameters.
                normalViewHolder.cardView?.setOnClickListener {
                    activity.mViewModel.apply {
                        primeDeviceNo = deviceInfo.no
                        if(!deviceDeletingRefreshUI)
                            activity.showFragment(FragmentList.DEVICE_WSD1500H)
                    }
                }
                // The alarm icon is shown only while the device is communicating; an offline
                // device shows offline even if its alarm is set.
                if (deviceInfo.communicationStatus()) {
                    if (deviceInfo.alarm > 0) {
                        normalViewHolder.statusImage?.setImageResource(R.drawable.image_online_alarm)
                    } else {
                        normalViewHolder.statusImage?.setImageResource(R.drawable.image_online)
                    }
                } else {
                    normalViewHolder.statusImage?.setImageResource(R.drawable.image_offline)
                }
            }

            // Returning true consumes the long press, so the card's click listener does not also
            // fire.
            normalViewHolder.cardView?.setOnLongClickListener(View.OnLongClickListener {
                val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
                builder.setMessage("Do you want to delete " + deviceInfo.alias + "?")
                builder.setPositiveButton("Delete", DialogInterface.OnClickListener { _, _ ->
                    activity.mViewModel.primeDeviceNo = deviceInfo.no
                    activity.deleteDeviceByLongClick()
                    return@OnClickListener
                })
                // Cancel only closes the dialog and changes no state.
                builder.setNegativeButton("Cancel") { _, _ ->
                    return@setNegativeButton
                }


                builder.show()
                true
            })
        }

    }

}
