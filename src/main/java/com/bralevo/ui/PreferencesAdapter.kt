/*
 * Drives a fixed list of fourteen device-settings rows: getItemViewType sorts positions into
 * spacer, setting, footer-note and delete kinds, onCreateViewHolder inflates the matching layout,
 * and onBindViewHolder fills and wires each row by its position. Every row reads and writes the
 * single DeviceEntity passed in, and changes are saved with updateOrInsert. The lock switch is a
 * two-step exchange through MainActivity's request queue: first a pass-through frame, then, only
 * after a successful non-empty reply, a device update. On failure the switch is flipped back. The
 * dialog field is set by showProcessDialog and closed from the export callback, so it must be
 * shown before it is closed.
 */
package com.bralevo.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.FragmentList
import com.bralevo.Enum.RequestCommand
import com.bralevo.MainActivity
import com.bralevo.Model.RequestParam
import com.bralevo.R
import com.bralevo.database.DeviceEntity

/**
 * The adapter holds no copy of the settings; each bind reads deviceEntity at that moment, so a
 * rebind through notifyItemChanged shows its current values.
 */
class PreferencesAdapter(val deviceEntity: DeviceEntity) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * Set only in showProcessDialog; closeDialog before that call would throw because the lateinit
     * is still uninitialized.
     */
    private lateinit var dialog: AlertDialog
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder
        val inflater = LayoutInflater.from(parent.context)
        // View type 2 falls into the else branch, as does any other unexpected type, and so gets
        // the delete-button layout.
        viewHolder = when (viewType){
            0 -> {
                val view = inflater.inflate(R.layout.cell_settings_blank, parent, false)
                TopBlankViewHolder(view)
            }
            1 ->  {
                val view = inflater.inflate(R.layout.cell_preferences_normal, parent, false)
                NormalViewHolder(view)
            }
            3 ->  {
                val view = inflater.inflate(R.layout.cell_settings_bottom, parent, false)
                BottomViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_preferences_delete, parent, false)
                DeleteViewHolder(view)
            }
        }
        return viewHolder
    }

    /**
     * The dialog is not cancelable, so only the export callback can close it, by way of
     * closeDialog.
     */
    internal fun showProcessDialog(context: Context) {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.plug_progress_dialog, null)
        dialog = AlertDialog.Builder(context).create()
        dialog.setCancelable(false)
        dialog.setView(dialogView)
        dialogView.findViewById<TextView>(R.id.plug_progress_loading_msg)?.text = "Data processing. Please wait..."
        dialog.show()
        // Export starts after the dialog is shown, so even a callback that runs right away finds
        // the field already assigned.
        deviceEntity.settingParameterModel.exportData { closeDialog() }
    }

    private fun closeDialog() {
        dialog.cancel()
    }

    /**
     * context must be a non-null MainActivity, because every branch casts it. s_id is the switch
     * that was clicked, so a failure can flip it back.
     */
    internal fun actionLockDevice(context: Context?, isChecked: Boolean, s_id: Switch) {
        // If no location named "lockDevice" is found, nothing is sent, and the switch keeps the
        // state the click gave it.
        deviceEntity.settingParameterModel.findLocationByName("lockDevice")?.let {
            // The password goes out as its quotient and remainder by 256. For example, 1234 gives
            // 4 here and 210 as the next byte, since 4 × 256 + 210 = 1234.
            val pass_build = (deviceEntity.deviceInfo.devicePassword / 256).toInt()
            val lock_build = if (isChecked) 1 else 0

            // Pass-through frame carrying the lock flag and the device password split into two bytes
            val requestParam = RequestParam()
            requestParam.deviceInfo = deviceEntity.deviceInfo
            requestParam.list = arrayListOf(
                187,
                32,
                0,
                it.toInt(),
                0,
                lock_build,
                pass_build,
                (deviceEntity.deviceInfo.devicePassword % 256).toInt(),
                0,
                0,
                68,
                68
            )

            // Runs when the pass-through reply arrives. The device update is queued only from
            // inside this handler, which fixes the order of the two requests.
            requestParam.handlePassThrough = { success, data ->
                if (success && data.isNotEmpty()) {
                    // The new flag is written before the update is queued, and the old value is
                    // kept so a failed update can restore it.
                    val originLock = deviceEntity.deviceInfo.lock
                    deviceEntity.deviceInfo.lock = lock_build
                    val requestLockParam = RequestParam()
                    requestLockParam.deviceInfo = deviceEntity.deviceInfo
                    requestLockParam.handleLockDevice = { isSuccess ->
                        if (isSuccess) {
                            (context as MainActivity).runOnUiThread {
                                // On success, the entity carrying the new lock value is saved on
                                // the UI thread.
                                deviceEntity.deviceInfo.let {
                                    deviceEntity.updateOrInsert()
                                }
                            }
                        } else {
                            // Restored before posting to the UI thread, so the stored flag is
                            // already back when the switch is reverted.
                            deviceEntity.deviceInfo.lock = originLock
                            (context as MainActivity).runOnUiThread {
                                // The click has already toggled the switch, so negating the
                                // requested state returns it to what it showed before.
                                s_id.isChecked = !isChecked
                                Toast.makeText(context, "Failed!", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                    (context as MainActivity).networkRequestQueue(RequestCommand.DEVICE_UPDATE, requestLockParam)
                } else {
                    (context as MainActivity).runOnUiThread {
                        // Reached when the pass-through fails or returns no data. No device update
                        // is sent, and the lock field is left untouched.
                        s_id.isChecked = !isChecked
                        Toast.makeText(context, "Failed!", Toast.LENGTH_LONG).show()
                    }
                }
            }
            (context as MainActivity).networkRequestQueue(RequestCommand.PASS_THROUGH, requestParam)
        }
    }

    internal fun exportData() {

    }

    override fun getItemViewType(position: Int): Int {
        return when (position){
            // Fourteen positions: 0, 3, 7, 11 and 13 are spacers, six are setting rows, 5 and 9
            // are footer notes under the lock and export rows, and only position 12 reaches the
            // else branch as the delete row.
            0 , 3, 7, 11, 13-> 0
            1 , 2 , 4 , 6 , 8 , 10 -> 1
            5 , 9 -> 3
            else -> 2
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The list must be hosted in MainActivity, because its showFragment, request and delete
        // methods are called from these rows.
        val context = holder.itemView.context as MainActivity
        when (holder.itemViewType) {
            1 -> {
                // A recycled row keeps what its last position set, so each row starts from the
                // layout's own state.
                (holder as NormalViewHolder).apply {
                    textView?.visibility = View.GONE
                    switchButton?.visibility = View.GONE
                    switchButton?.setOnClickListener(null)
                    arrowImageView?.visibility = View.GONE
                    // INVISIBLE rather than GONE keeps the underline's space, so rows without it
                    // keep the same height.
                    underLine?.visibility = View.INVISIBLE
                    itemView.setOnClickListener(null)
                }
                when(position){
                    1->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_account_circle_black_35dp)
                            nameText?.text = "Device Alias"
                            underLine?.visibility = View.VISIBLE
                            arrowImageView?.visibility = View.VISIBLE
                            deviceEntity.deviceInfo?.let {
                                textView?.text = it.alias
                                textView?.visibility = View.VISIBLE
                            }
                            // The position is captured at bind time. A click rebinds this row and
                            // then opens the detail screen.
                            holder.itemView.setOnClickListener {
                                notifyItemChanged(position)
                                context.showFragment(FragmentList.PREFERENCES_DETAIL)
                            }
                        }

                    }
                    2->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_developer_board_black_35dp)
                            nameText?.text = "Version"
                            underLine?.visibility = View.VISIBLE
                            // Shown with a "v" prefix, so a deviceVersion of 3 reads "v3".
                            val version  = deviceEntity.deviceInfo.let {
                                it.deviceVersion.toString()
                            }
                            textView?.text = "v$version"
                            textView?.visibility = View.VISIBLE
                        }
                    }
                    4->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_lock_black_35dp)
                            nameText?.text = "Lock Device"
                            switchButton?.visibility = View.VISIBLE
                            deviceEntity.deviceInfo.let {
                                switchButton?.isChecked = it.lockDevice
                            }
                            // A click listener, not a checked-change listener, fires only on user
                            // taps, so setting isChecked in bind or in the failure revert does not
                            // send a new lock request. isChecked here is already the toggled
                            // value.
                            switchButton?.setOnClickListener {
                                val s_lock = it as Switch
                                actionLockDevice(context, s_lock.isChecked, s_lock)
                            }
                        }
                    }
                    6->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_security_black_35dp)
                            nameText?.text = "Password Required"
                            switchButton?.visibility = View.VISIBLE
                            deviceEntity.deviceInfo.let {
                                switchButton?.isChecked = it.customA == 1
                            }
                            switchButton?.setOnClickListener { s ->
                                deviceEntity.settingParameterModel.findLocationByName("lockDevice")?.let {
                                    // Turning it on needs nothing; turning it off asks for the device password.
                                    val required = s as Switch
                                    // Stores the flag and saves the entity. 1 and 0 match the
                                    // customA == 1 check used when binding.
                                    val keep: (Int) -> Unit = { customA ->
                                        deviceEntity.deviceInfo.customA = customA
                                        deviceEntity.updateOrInsert()
                                    }
                                    // The off value is stored only if actionPasswordRequired calls
                                    // back; otherwise customA keeps its previous value.
                                    if (required.isChecked) keep(1)
                                    else context.actionPasswordRequired(required, deviceEntity) { keep(0) }
                                }
                            }
                        }
                    }
                    8->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_equalizer_black_35dp)
                            nameText?.text = "Export Data"
                            // Showing the dialog is what starts the export; the row is then
                            // rebound.
                            holder.itemView.setOnClickListener {
                                showProcessDialog(context)
                                exportData()
                                notifyItemChanged(position)
                            }
                        }
                    }
                    10->{
                        holder.apply {
                            iconImageView?.setImageResource(R.drawable.ic_description_black_35dp)
                            nameText?.text = "Manual"
                            holder.itemView.setOnClickListener {
                                val uri = Uri.parse("http://www.vendor.example/index.php?main_page=page&id=34")
                                // ACTION_VIEW hands the link to whatever app handles it. If none
                                // does, startActivity throws ActivityNotFoundException.
                                val intent = Intent(Intent.ACTION_VIEW, uri)
                                context.startActivity(intent)
                                notifyItemChanged(position)
                            }
                        }
                    }
                }
            }
            2->{
                (holder as DeleteViewHolder).deleteButton?.setOnClickListener(View.OnClickListener {
                    // The confirmation cannot be dismissed by tapping outside it. Only "Yes"
                    // reaches confirmDelete.
                    AlertDialog.Builder(context)
                        .setTitle("Delete")
                        .setMessage("Are you sure to delete?")
                        .setCancelable(false)
                        .setPositiveButton("Yes") { dialog, id ->
                            dialog.dismiss()
                            context.confirmDelete()
                        }
                        .setNegativeButton("No") { dialog, id -> dialog.cancel() }
                        .create().show()
                    return@OnClickListener
                })
            }
            // Only positions 5 and 9 map to this type, so the else branch never runs.
            3->{
                when(position){
                    5->{
                        (holder as BottomViewHolder).apply {
                            deviceEntity.deviceInfo.let {
                                introduceTextView?.setText("If the device is locked, other users in the network will not be able to find the device.")
                            }
                        }
                    }

                    9->{
                        (holder as BottomViewHolder).apply {
                            deviceEntity.deviceInfo.let {
                                introduceTextView?.setText("Export historical data to E-mail.")
                            }
                        }

                    }

                    else -> {

                    }

                }

            }

        }
    }

    /**
     * Must stay in step with getItemViewType and the position cases in onBindViewHolder, which
     * cover positions 0 to 13.
     */
    override fun getItemCount() = 14

    class TopBlankViewHolder(view: View) : RecyclerView.ViewHolder(view)
    /**
     * Views are looked up once per inflation. They are nullable, so a layout missing one of them
     * is skipped by the safe calls in bind instead of failing.
     */
    class NormalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconImageView: ImageView? = itemView.findViewById(R.id.iconImageView)
        val nameText: TextView? = itemView.findViewById(R.id.nameTextView)
        val underLine: View? = itemView.findViewById(R.id.underLine)
        val arrowImageView: ImageView? = itemView.findViewById(R.id.arrowImageView)
        val textView: TextView? = itemView.findViewById(R.id.itemTextView)
        val switchButton: Switch? = itemView.findViewById(R.id.switchButton)

    }
    /**
     * Holds the footer text set for positions 5 and 9.
     */
    class BottomViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val introduceTextView: TextView? = itemView.findViewById(R.id.introduceTextView)
    }
    /**
     * Its button is given a new confirmation listener on every bind.
     */
    class DeleteViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val deleteButton: Button? = itemView.findViewById(R.id.deleteButton)
    }
}
