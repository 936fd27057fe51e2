/*
 * Shows an editor for one device's alias as a RecyclerView with a blank top row followed by a text
 * field. The field is prefilled from deviceInfo.mirrorAlias, with deviceInfo.alias as the hint.
 * Each non-empty edit is written straight back into mirrorAlias on the DeviceEntity given to the
 * constructor, so whoever holds that entity sees the change without any callback.
 */
package com.bralevo.ui

import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bralevo.R
import com.bralevo.database.DeviceEntity

/**
 * deviceEntity may be null; then the hint and text are null and edits are dropped by the safe
 * calls in the watcher.
 */
class PreferencesDetailAdapter(private val deviceEntity: DeviceEntity?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * These constants serve both as view types and as positions, because getItemViewType
         * returns the position itself for 0 and 1.
         */
        companion object {
                const val TOP_TYPE = 0
                const val PARAMETERS_TYPE = 1
                const val BOTTOM_TYPE = 2
        }

        /**
         * Position 0 gives TOP_TYPE, position 1 gives PARAMETERS_TYPE, and any higher position
         * gives BOTTOM_TYPE.
         */
        override fun getItemViewType(position: Int): Int {
                return when (position) {
                        TOP_TYPE -> TOP_TYPE
                        PARAMETERS_TYPE -> PARAMETERS_TYPE
                        else -> BOTTOM_TYPE
                }
        }



        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                return when (viewType) {
                        TOP_TYPE -> TopBlankViewHolder(inflater.inflate(R.layout.cell_settings_blank, parent, false))
                        PARAMETERS_TYPE -> ParametersViewHolder(inflater.inflate(R.layout.cell_settings_decimal, parent, false))
                        else -> BottomViewHolder(inflater.inflate(R.layout.cell_settings_bottom, parent, false))
                }
        }

        /**
         * With two rows, only positions 0 and 1 are requested, so the screen shows the blank top
         * row and the alias field.
         */
        override fun getItemCount(): Int = 2

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                // Only the PARAMETERS row is bound; the top row shows its layout as inflated.
                when (holder.itemViewType) {
                        PARAMETERS_TYPE -> {
                                holder as ParametersViewHolder
                                holder.valueText?.inputType = InputType.TYPE_CLASS_TEXT
                                holder.valueText?.hint = deviceEntity?.deviceInfo?.alias
                                holder.valueText?.setText(deviceEntity?.deviceInfo?.mirrorAlias)
                                holder.valueText?.apply {
                                        // Puts the cursor after the prefilled alias so typing
                                        // appends to it.
                                        this.setSelection(this.length())
                                        // The watcher is attached after setText, so filling in the
                                        // stored alias does not pass through it.
                                        addTextChangedListener(object : TextWatcher {
                                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                                                }

                                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                                                }

                                                override fun afterTextChanged(s: Editable?) {
                                                        // Empty text returns early, so clearing the field
                                                        // leaves the last non-empty alias in mirrorAlias.
                                                        if (s == null || s.toString() == "") return
                                                        try {
                                                                deviceEntity?.deviceInfo?.apply {
                                                                        mirrorAlias = s.toString()
                                                                }
                                                        } catch (ne: NumberFormatException) {
                                                                ne.printStackTrace()
                                                                return
                                                        }
                                                }
                                        })
                                }
                        }

                }
        }

        class TopBlankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        class ParametersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                /**
                 * The lookup is typed nullable, and every use in onBindViewHolder goes through a
                 * safe call.
                 */
                val valueText: EditText? = itemView.findViewById(R.id.itemTextView)
        }

        class BottomViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
                val introduceTextView: TextView? = itemView.findViewById(R.id.introduceTextView)
        }
}
