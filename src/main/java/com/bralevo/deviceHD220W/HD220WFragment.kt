/*
 * Shows one device's program progress and stored chart, read once from the activity-scoped
 * EquipmentViewModel when the view is built. The screen sends no requests and has no menu, so the
 * values shown are the ones held at onCreateView; newer data appears only when a new view is
 * created. renewChart fills the step bar and the plot, and catches index errors from a missing
 * device or parameter.
 */
package com.bralevo.deviceHD220W

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.bralevo.R
import com.bralevo.deviceDev2615.shifted
import com.bralevo.viewmodel.EquipmentViewModel

/**
 * Host screen of the device: its alias, the back arrow, the program's step bar and the plot of its
 * stored points.
 */
class HD220WFragment : Fragment() {
    /**
     * Set in onCreate only when an activity is present; onCreateView reads it.
     */
    private lateinit var mViewModel: EquipmentViewModel
    private var plotView: HD220WPlotView? = null
    private var stepBar: HD220WStepBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_hd220w, container, false)

        val toolBar = view.findViewById<Toolbar>(R.id.mainToolBar)
        // The title is the alias of the device at primeDeviceNo at the time the view is built.
        toolBar.findViewById<TextView>(R.id.toolbar_title).text =
            mViewModel.deviceArrayList[mViewModel.primeDeviceNo].deviceInfo.alias
        toolBar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolBar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        plotView = view.findViewById<HD220WPlotView>(R.id.plotView)
        stepBar = view.findViewById<HD220WStepBar>(R.id.stepBar)
        // Runs after both views are looked up; it skips any view that is null.
        renewChart()
        return view
    }

    private fun renewChart() {
        try {
            val currentDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
            // The status fields as the summary screens read them: parameters[2] program status,
            // [4] step, [7] step time (min).
            stepBar?.let {
                it.stepSetTime = currentDevice.stepSetTime
                // progStatus and currentTime get the raw double values, while step is truncated to
                // an Int.
                it.progStatus = currentDevice.deviceInfo.parameters[2]
                it.step = currentDevice.deviceInfo.parameters[4].toInt()
                it.currentTime = currentDevice.deviceInfo.parameters[7]
                // invalidate is called directly, because this runs inside onCreateView on the UI
                // thread.
                it.invalidate()
            }
            plotView?.let {
                it.temperatureUnit = currentDevice.deviceInfo.parameters[10].toInt()
                it.fromLastTime = currentDevice.fromLastTime
                it.chartUnit = currentDevice.deviceInfo.parameters[3].toInt()

                // Drawing starts at the first valid point of the first series; the others shift
                // with it.
                val skip = currentDevice.graphPoints.indexOfFirst { point -> point != it.invalidValue }
                // Example: a first series of [inv, 30, 31] gives skip 1, so all four draw arrays
                // start from index 1 of their own lists. If no point is valid, the plot keeps its
                // arrays.
                if (skip >= 0) {
                    it.drawPoint1st = shifted(currentDevice.graphPoints, skip, it.defaultArray)
                    it.drawPoint2st = shifted(currentDevice.setPoints, skip, it.defaultArray)
                    it.drawPoint3st = shifted(currentDevice.graphPoints_v2, skip, it.defaultArray)
                    it.drawPoint4st = shifted(currentDevice.setPoints_v2, skip, it.defaultArray)
                }
                it.invalidate()
            }
        } catch (e: IndexOutOfBoundsException) {
            // Index errors leave whatever the views already held.
            e.printStackTrace()
        }
    }
}
