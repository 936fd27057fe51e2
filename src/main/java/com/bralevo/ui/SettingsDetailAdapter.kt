/*
 * Builds the detail screen for one DeviceMenuParameterItem as a RecyclerView: a blank top row,
 * then an editor chosen by the parameter's valueMode, then a row showing detailIntroduce. Decimal
 * mode, hidden mode and digit mode without options get a text field. Digit mode with options gets
 * one checkable row per option, and timer mode gets a 24-hour TimePicker. Every editor reads the
 * stored value but writes the user's choice only into mirrorValue. getItemCount and
 * getItemViewType must agree on this layout: the count grows by upper only when options(value) is
 * non-null.
 */
package com.bralevo.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.TimePicker

import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.DisplayKind
import com.bralevo.Enum.DisplayMode
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.R

import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * With a null parameter the count is 3, and every position maps to TOP_TYPE: position 0 directly,
 * the others through the else branch, because valueMode is null.
 */
class SettingsDetailAdapter(private val parameter: DeviceMenuParameterItem?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        companion object {
                const val TOP_TYPE = 0
                const val PARAMETERS_TYPE = 1
                const val BOTTOM_TYPE = 2
                const val OPTIONAL_TYPE = 3
                const val TIMER_TYPE = 4
        }

        /**
         * Position 0 is always the blank top row. In the single-editor modes, position 1 is the
         * editor and later positions are the introduction row.
         */
        override fun getItemViewType(position: Int): Int {

                if (position == TOP_TYPE) return TOP_TYPE

                // Any other valueMode, including the null from a missing parameter, makes every
                // row TOP_TYPE.
                return when (parameter?.valueMode) {
                        DisplayMode.DECIMAL_MODE -> {
                                if (position <= 1) PARAMETERS_TYPE else BOTTOM_TYPE
                        }
                        DisplayMode.DIGIT_MODE -> {
                                // options exist: one row per option, followed by the introduction row
                                if (parameter.options.invoke(parameter.value) != null) {
                                        // Option rows start at position 1. With upper 2, positions
                                        // 1–3 show option indices 0–2, and position 4 is the
                                        // introduction row.
                                        if (position <= parameter.upper + 1) OPTIONAL_TYPE else BOTTOM_TYPE
                                } else {
                                        if (position <= 1) PARAMETERS_TYPE else BOTTOM_TYPE
                                }
                        }
                        DisplayMode.HIDDEN_MODE -> {
                                if (position <= 1) PARAMETERS_TYPE else BOTTOM_TYPE
                        }
                        DisplayMode.TIMER_MODE -> {
                                if (position <= 1) TIMER_TYPE else BOTTOM_TYPE
                        }
                        else -> TOP_TYPE
                }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                return when (viewType) {
                        TOP_TYPE -> TopBlankViewHolder(inflater.inflate(R.layout.cell_settings_blank, parent, false))
                        PARAMETERS_TYPE -> ParametersViewHolder(inflater.inflate(R.layout.cell_settings_decimal, parent, false))
                        BOTTOM_TYPE -> BottomViewHolder(inflater.inflate(R.layout.cell_settings_bottom, parent, false))
                        OPTIONAL_TYPE -> OptionalViewHolder(inflater.inflate(R.layout.cell_settings_optional, parent, false))
                        // Timer rows use SpinnerViewHolder, which wraps the layout's TimePicker.
                        TIMER_TYPE -> SpinnerViewHolder(inflater.inflate(R.layout.cell_settings_time, parent, false))
                        else -> BottomViewHolder(inflater.inflate(R.layout.cell_settings_bottom, parent, false))
                }
        }

        override fun getItemCount(): Int {
                // The base count covers the top row, one editor row and the introduction row.
                var itemCount: Int = 3

                parameter?.let {
                        // options is called with the current value, and a non-null result means
                        // the parameter has a list of options. For example, upper 2 adds two rows
                        // for a total of 5, which gives room for three option rows.
                        if (parameter.options.invoke(parameter.value) != null) {
                                itemCount += (parameter.upper).toInt()
                        }
                }

                return itemCount
        }

        /**
         * Concatenates every match of the pattern below. Because '.' matches any character and the
         * middle part is greedy, a match runs from the first digit to the last, so "wait 3 to 45
         * min" yields "3 to 45".
         */
        private fun keepDigital(oldString: String): String {
                val buffer = StringBuffer()
                // The pattern needs at least three characters (digit, anything, digit), so an
                // input such as "12" yields an empty string.
                val p: Pattern = Pattern.compile("\\d+.+\\d+")
                val m: Matcher = p.matcher(oldString)
                while (m.find()) {
                        buffer.append(m.group())
                }
                return buffer.toString()
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

                when (holder.itemViewType) {
                        PARAMETERS_TYPE -> {
                                holder as ParametersViewHolder

                                holder.valueText?.apply {
                                        hint = parameter?.displayValue(DisplayKind.Value)
                                        // In decimal mode the full double is shown, such as "2.5";
                                        // in other modes the value is truncated, so 7.9 appears as
                                        // "7".
                                        if (parameter?.valueMode == DisplayMode.DECIMAL_MODE) {
                                                setText(parameter.value.toString())
                                        } else {
                                                setText(parameter?.value?.toInt().toString())
                                        }

                                        // Puts the cursor at the end of the prefilled number.
                                        setSelection(length())
                                        addTextChangedListener(object : TextWatcher {
                                                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                                                }

                                                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                                                }

                                                override fun afterTextChanged(s: Editable?) {
                                                        // Empty text is ignored, so clearing the field keeps
                                                        // the last parsed number in mirrorValue.
                                                        if (s == null || s.toString() == "") return
                                                        try {
                                                                parameter?.apply {
                                                                        mirrorValue = s.toString().toDouble()
                                                                }
                                                        } catch (ne: NumberFormatException) {
                                                                ne.printStackTrace()
                                                                return
                                                        }
                                                }
                                        })
                                }

                        }
                        BOTTOM_TYPE -> {
                                holder as BottomViewHolder
                                // The introduction row shows the same text in every mode.
                                holder.introduceTextView?.text = parameter?.detailIntroduce

                        }
                        OPTIONAL_TYPE -> {
                                parameter?.let {
                                        holder as OptionalViewHolder

                                        holder.checkView?.apply {
                                                // The check mark appears only on the row whose
                                                // option index equals the truncated mirrorValue, so
                                                // a mirrorValue of 1.0 marks position 2.
                                                visibility = if (parameter.mirrorValue.toInt() == position - 1) View.VISIBLE else View.INVISIBLE
                                        }
                                        // The option index is the position minus the top row, so
                                        // position 1 shows option 0.
                                        val text = parameter.options.invoke((position - 1).toDouble())
                                        val introduceText = parameter.optionIntroduce.invoke((position - 1).toDouble())
                                        if (introduceText != null) {
                                                // The option text and its introduction are joined
                                                // with no separator.
                                                val totalText = text + introduceText
                                                holder.optionText?.text = totalText

                                        } else {

                                                holder.optionText?.text = text

                                        }
                                        holder.itemView.setOnClickListener {
                                                // A tap stores the index this row was bound with,
                                                // and rebinding every row moves the check mark to
                                                // it.
                                                parameter.mirrorValue = (position - 1).toDouble()
                                                notifyDataSetChanged()
                                        }

                                }
                        }
                        TIMER_TYPE -> {
                                val spinnerViewHolder = holder as SpinnerViewHolder
                                parameter?.apply {
                                        spinnerViewHolder.timerSpinner?.apply {
                                                // The 24-hour view lets the hour from value / 60 map
                                                // directly to 0–23.
                                                setIs24HourView(true)
                                                // value counts minutes, so 135 shows as 2:15.
                                                hour = parameter.value.toInt() / 60
                                                minute = parameter.value.toInt() % 60
                                                // The pick is written back as minutes, so 14:05
                                                // becomes 845.0.
                                                setOnTimeChangedListener { _, hourOfDay, minuteOfHour ->
                                                        parameter.mirrorValue = (hourOfDay * 60 + minuteOfHour).toDouble()
                                                }

                                        }
                                }
                        }
                }

        }

        class TopBlankViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
        class ParametersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val valueText: EditText? = itemView.findViewById(R.id.itemTextView)
        }

        class BottomViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
                val introduceTextView: TextView? = itemView.findViewById(R.id.introduceTextView)
        }

        /**
         * optionText holds the option label, and checkView is the mark shown for the selected
         * option.
         */
        class OptionalViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
                val optionText: TextView? = itemView.findViewById(R.id.textView)
                val checkView: ImageView? = itemView.findViewById(R.id.imageView)
        }

        class SpinnerViewHolder(itemView: View) :RecyclerView.ViewHolder(itemView) {
                val timerSpinner: TimePicker? = itemView.findViewById(R.id.calendarView)
        }
}
