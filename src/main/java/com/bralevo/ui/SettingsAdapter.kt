package com.bralevo.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.DisplayKind
import com.bralevo.Enum.FragmentList
import com.bralevo.MainActivity
import com.bralevo.Model.DeviceMenuParameter
import com.bralevo.Model.DeviceMenuParameterItem
import com.bralevo.R
import com.bralevo.database.DeviceEntity

class SettingsAdapter(private val deviceEntity: DeviceEntity) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        companion object {
                const val TITLE_TYPE: Int = 0
                const val PARAMETERS_TYPE: Int = 1
        }

        /**
         * Each section takes one title row followed by one row per parameter. For example,
         * sections with 2 and 3 parameters put titles at 0 and 3 and parameters at 1–2 and 4–6.
         * Positions beyond the list fall back to PARAMETERS_TYPE.
         */
        override fun getItemViewType(position: Int): Int {
                var mPosition: Int = 0

                for (deviceMenuParameters: DeviceMenuParameter in deviceEntity.settingParameterModel.sp) {
                        if (position == mPosition) return TITLE_TYPE
                        mPosition += 1

                        for (deviceItem: DeviceMenuParameterItem in deviceMenuParameters.parameters) {

                                if (position == mPosition) return PARAMETERS_TYPE
                                mPosition += 1
                        }
                }


                return PARAMETERS_TYPE
        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
                val inflater = LayoutInflater.from(parent.context)
                return if (viewType == TITLE_TYPE) {
                        TitleViewHolder(inflater.inflate(R.layout.cell_settings_title, parent, false))
                }
                else ParametersViewHolder(inflater.inflate(R.layout.cell_settings_detail, parent, false))
        }

        /**
         * One title row plus the parameter count for every section, so sections of 2 and 3
         * parameters give 7.
         */
        override fun getItemCount(): Int {
                var itemCount: Int = 0

                deviceEntity.settingParameterModel.sp.forEach {
                        itemCount += 1
                        itemCount += it.parameters.size
                }

                return itemCount
        }

        /**
         * Recomputes the section index and the row within that section from the flat position,
         * using the same walk as getItemViewType. For a parameter row, section and row end up
         * pointing at that parameter. For a title row the loop breaks before counting the section,
         * so section is one short; the increment at the title branch makes up for it.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                var mPosition: Int = 0
                var section: Int = -1
                var row: Int = 0

                for (deviceMenuParameters: DeviceMenuParameter in deviceEntity.settingParameterModel.sp) {
                        // This check also ends the walk after the inner loop breaks, because
                        // mPosition is then left equal to position.
                        if (position == mPosition) break
                        section += 1
                        mPosition += 1
                        // Reset for each section so row counts from that section's first
                        // parameter.
                        row = 0

                        for (deviceItem: DeviceMenuParameterItem in deviceMenuParameters.parameters) {

                                if (position == mPosition) break
                                mPosition += 1
                                row += 1
                        }
                }

                // An out-of-range section or row is logged instead of crashing. The recycled row
                // then keeps whatever it showed before. Only IndexOutOfBoundsException is caught
                // here.
                try {
                        val activity = (holder.itemView.context as MainActivity)

                        if (holder.itemViewType == TITLE_TYPE) {
                                section += 1
                                val deviceMenu = deviceEntity.settingParameterModel.sp[section]
                                (holder as TitleViewHolder).titleText?.text = deviceMenu.title

                        } else {
                                // The listener keeps the section and row of this binding. A tap
                                // stores them in the model, so the detail screen knows which
                                // parameter to show, and then opens SETTINGS_DETAIL.
                                holder.itemView.setOnClickListener {
                                        deviceEntity.settingParameterModel.section = section
                                        deviceEntity.settingParameterModel.row = row
                                        notifyItemChanged(position)
                                        activity.showFragment(FragmentList.SETTINGS_DETAIL)
                                }
                                val deviceItem = deviceEntity.settingParameterModel.sp[section].parameters[row]

                                (holder as ParametersViewHolder).nameText?.text = deviceItem.name
                                holder.subNameText?.text = deviceItem.detailLabel
                                holder.valueText?.text = deviceItem.displayValue(DisplayKind.Value)

                        }
                } catch (e: IndexOutOfBoundsException) {
                        e.printStackTrace()
                        Log.i("IndexOutOfBounds", "section:$section  row:$row")
                }

        }

        class TitleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val titleText: TextView? = itemView.findViewById(R.id.title_textView)
        }

        class ParametersViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
                val nameText: TextView? = itemView.findViewById(R.id.name)
                val subNameText: TextView? = itemView.findViewById(R.id.subName)
                val valueText: TextView? = itemView.findViewById(R.id.valueTextView)
        }

}
