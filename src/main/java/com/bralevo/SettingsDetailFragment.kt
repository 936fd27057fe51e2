/*
 * Shows one device setting parameter for editing and sends the edited value to the device.
 * onCreate takes the item from the activity-scoped EquipmentViewModel, onCreateView builds the
 * toolbar around it, and onResume fills the list through SettingsDetailAdapter. Tapping the
 * toolbar's check item closes the keyboard and may ask for confirmation. completeChangeParameter
 * then range-checks mirrorValue, packs it and the device password into a byte list, and queues it
 * on MainActivity as a pass-through request. On success the reply callback copies mirrorValue into
 * value and notifies the setting model; otherwise it shows a toast naming the failure.
 */
package com.bralevo

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.ConfirmAction
import com.bralevo.Enum.DisplayMode
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.Model.RequestParam
import com.bralevo.ui.SettingsDetailAdapter
import com.bralevo.viewmodel.EquipmentViewModel

import java.util.Locale

class SettingsDetailFragment : Fragment() {

    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: SettingsDetailAdapter

    /**
     * Scoped to the activity, so it is the same instance the activity and its other fragments get.
     * The selected device is always deviceArrayList[primeDeviceNo].
     */
    lateinit var mViewModel: EquipmentViewModel
    /**
     * Set in onCreate. setToolBar reads it for the title and the check action, and
     * completeChangeParameter sends its mirrorValue.
     */
    var parameter: DeviceMenuParameterItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Initialize the ViewModel
        activity?.let {
            mViewModel =
                ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }

        // Must be set before onCreateView runs, because setToolBar reads it to title the toolbar.
        parameter =
            mViewModel.deviceArrayList[mViewModel.primeDeviceNo].settingParameterModel.item
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val v = inflater.inflate(R.layout.fragment_settings_detail, container, false)
        setToolBar(v)

        mRecyclerView = v.findViewById(R.id.settings_detail_recyclerView)

        return v
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the adapter is rebuilt with the item fetched afresh from the
        // view model each time the fragment comes back to the front.
        initRecyclerView()
    }

    private fun initRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = linearLayoutManager

        // This local shadows the field, so the adapter gets whatever item the view model holds at
        // this moment.
        val parameter =
            mViewModel.deviceArrayList[mViewModel.primeDeviceNo].settingParameterModel.item
        mAdapter = SettingsDetailAdapter(parameter)
        mRecyclerView.adapter = mAdapter
    }

    internal fun closeKeyboard() {
        // Nothing is hidden when no view has focus, because the window token comes from the
        // focused view.
        val view = activity?.currentFocus
        if (view != null) {
            val imm = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    internal fun completeChangeParameter() {
        try {
            val parameter = parameter ?: return

            var value = String.format(Locale.ENGLISH, "%.1f", parameter.mirrorValue).toDouble()
            if (value > parameter.upper || value < parameter.lower) {
                Toast.makeText(
                    context,
                    "Sorry, the valid range is from " + parameter.lower + " to " + parameter.upper,
                    Toast.LENGTH_LONG
                ).show()
                // Nothing is sent for an out-of-range value.
                return
            }

            if (parameter.valueMode == DisplayMode.DECIMAL_MODE)
                // Decimal-mode values travel as tenths: 30.0 becomes 300.
                value *= 10

            //deal with negative values, original values are 2bytes and will mod 2^16
            if (value < 0) {
                value += 256 * 256
            }
            val cmdIndex = parameter.location
            // For 65531, valueLo = 251 and valueHi = 255. A fractional value in non-decimal mode is
            // truncated by toInt.
            val valueLo: Int = ((value % 256)).toInt()
            // Continuing with 300, valueHi is 1 and valueLo is 44.
            val valueHi: Int = ((value / 256)).toInt()

            val device = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
            // The list below sends the high byte first. For example, a password of 1234 goes out as
            // 4, then 210.
            val passwordLo: Int = (device.deviceInfo.devicePassword % 256).toInt()
            val passwordHi: Int = (device.deviceInfo.devicePassword / 256).toInt()

            val param = RequestParam().apply {
                deviceInfo = device.deviceInfo
                // cmdIndex selects the parameter, and the value and password pairs each go high
                // byte first.
                list = arrayListOf(187, 32, 0, cmdIndex, valueHi, valueLo, passwordHi, passwordLo, 0, 0, 68, 68)
                // Gets valid false or a short reply when the exchange fails. Otherwise data[2] and
                // data[3] form a 16-bit status code.
                handlePassThrough = {
                        valid: Boolean, data: ArrayList<Int> ->

                    if (valid && data.size > 6) {
                        when (data[2] * 256 + data[3]) {
                            0x00 -> {   //completed
                                val deviceNow = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
                                // The device now holds the edited value, so the item does too.
                                parameter.value = parameter.mirrorValue
                                // Hands the updated item to the setting model together with the
                                // device info.
                                deviceNow.settingParameterModel.afterChangeParameter(deviceNow.deviceInfo, parameter)

                                // Posted through runOnUiThread, so the toast and back navigation
                                // happen on the main thread whichever thread delivers the reply.
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        context,
                                        "Succeed!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                    // Leaves the detail screen only after a successful write.
                                    activity?.onBackPressed()
                                }
                            }
                            0x01 -> {   //fail, range invalid
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        context,
                                        "Out of range!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                            else -> {   //fail, password error
                                // Any status other than 0 or 1 is reported as a password error.
                                activity?.runOnUiThread {
                                    Toast.makeText(
                                        context,
                                        "Incorrect password!",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    } else {
                        // An invalid or too-short reply gets the generic failure message.
                        activity?.runOnUiThread {
                            Toast.makeText(
                                context,
                                "Failed!",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }

            (activity as MainActivity).networkRequestQueue(
                RequestCommand.PASS_THROUGH,
                param
            )
        } catch (e: NumberFormatException) {
            // Parsing happens before the request is queued, so on this path nothing is sent.
            e.printStackTrace()
            activity?.runOnUiThread {
                Toast.makeText(
                    context,
                    "Invalid input!",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun setToolBar(v: View) {
        val toolbar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val myTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        parameter?.let {
            // Without an item, the title text is left unchanged.
            myTitle.text = it.name
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            // Hides the keyboard before leaving, so it does not stay open over the previous
            // screen.
            closeKeyboard()
            activity?.onBackPressed()
        }

        toolbar.inflateMenu(R.menu.menu_setting_check)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.checkImage -> {
                    closeKeyboard()     // Close keyboard

                    val equipment = mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo
                    val alias = equipment.alias

                    val item = parameter
                    // If no item is loaded or the device has no alias, the tap does nothing.
                    if (item != null && alias != null) {
                        val confirmString = item.confirmChangeString(alias, item.mirrorValue)
                        // A null confirmation string means no prompt is needed, so the value is
                        // sent at once.
                        if (confirmString == null) {
                            completeChangeParameter()
                        } else {
                            // RESET asks first and sends only when the Reset button is pressed.
                            if (item.confirmAction == ConfirmAction.RESET) {
                                val confirmResetDialog = androidx.appcompat.app.AlertDialog.Builder(activity as MainActivity)
                                confirmResetDialog.setMessage(confirmString)
                                confirmResetDialog.setPositiveButton(
                                    "Reset"
                                ) { _, _ ->
                                    completeChangeParameter()
                                }
                                confirmResetDialog.setNegativeButton(
                                    "Cancel"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                confirmResetDialog.show()
                            } else if (item.confirmAction == ConfirmAction.INVALID) {
                                // INVALID shows the message with only a Cancel button, so the
                                // value is never sent. Any other confirmAction that has a message
                                // does nothing.
                                val rejectedValueDialog = androidx.appcompat.app.AlertDialog.Builder(activity as MainActivity)
                                rejectedValueDialog.setMessage(confirmString)
                                rejectedValueDialog.setNegativeButton(
                                    "Cancel"
                                ) { dialog, _ ->
                                    dialog.dismiss()
                                }
                                rejectedValueDialog.show()
                            }
                        }
                    }
                }
            }
            // Every menu item click is reported as handled, including items not matched above.
            return@setOnMenuItemClickListener true
        }

        // update toolbar color
        adaptToolbarColor(toolbar, myTitle)
    }

    /**
     * Sets the window flags, paints the toolbar, and makes the title and status bar icons white.
     * It then animates both system bars to the toolbar colour so they match.
     */
    private fun adaptToolbarColor(
        toolbar: Toolbar,
        myTitle: TextView
    ) {
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(
            ContextCompat.getColor(
                (activity as MainActivity),
                R.color.TD120WToolBarBackground
            )
        )
        myTitle.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(
            R.color.TD120WToolBarBackground,
            R.color.TD120WToolBarBackground,
            TintSystemBarBackgroundColor.ANIMATION_GLIMPSE
        )
    }
}
