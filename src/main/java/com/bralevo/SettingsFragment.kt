/*
 * Shows the prime device's settings in a list and keeps them current by sending a pass-through
 * refresh request through MainActivity's network queue. The data comes from an activity-scoped
 * EquipmentViewModel obtained in onCreate, which onCreateView needs for the toolbar title and the
 * adapter's device. Each reply either fills the device's settingParameterModel and redraws the
 * list, or goes to refreshErrorHandle, which spends the errorTolerate budget on immediate retries
 * first and then on a two-second repeating timer.
 */
package com.bralevo

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.Model.RequestParam
import com.bralevo.ui.SettingsAdapter
import com.bralevo.viewmodel.EquipmentViewModel

import java.util.Timer
import java.util.TimerTask

class SettingsFragment : Fragment() {

    internal lateinit var mViewModel: EquipmentViewModel
    internal lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: SettingsAdapter
    private var timer: Timer? = null
    /**
     * Retry budget: 10 means no reply yet, above 5 retries at once, 1 to 4 retries on the timer,
     * and 0 marks a successful refresh or a spent budget.
     */
    internal var errorTolerate = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //Create a new viewModel or get viewModel from sharedViewModel
        activity?.let {
            // Scoped to the host activity, so other fragments of that activity share the same
            // device list and prime index; if activity is null the property stays unset and
            // onCreateView throws.
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings, container, false)
        setToolBar(view)
        mRecyclerView = view!!.findViewById(R.id.settings_recyclerView)
        initRecyclerView()
        return view
    }

    override fun onPause() {
        super.onPause()
        // Stops timed retries while the fragment is not visible; onResume requests a fresh
        // refresh and starts them again if they were counting down.
        cancelTimer()
    }

    override fun onResume() {
        super.onResume()
        // A value from 1 to 4 means the timed retries were running when onPause cancelled them.
        if (errorTolerate in 1..4) addTimerOnce(2_000)
        refreshSetting()
    }

    private fun cancelTimer(){
        timer?.cancel()
        timer?.purge()
    }

    /**
     * Despite the name, the task repeats every interval after the first delay, on the Timer's
     * background thread, until cancelTimer is called, and only sends a request while errorTolerate
     * is above 0.
     */
    private fun addTimerOnce(interval: Long) {
        timer = Timer()
        val timerTask = object : TimerTask(){
            override fun run() {
                if (errorTolerate > 0) refreshSetting()
            }
        }
        timer?.schedule(timerTask, interval, interval)
    }

    private fun initRecyclerView() {
        //Initiate recycler view with the prime device
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        val primeDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
        mAdapter = SettingsAdapter(primeDevice)
        mRecyclerView.adapter = mAdapter
    }

    /**
     * Starting from 10, five failures retry at once (10 down to 5), the sixth drops it to 4 and
     * starts the 2 s timer, the next four bring it to 0, which halts the timer's requests, and any
     * failure arriving at 0 shows a toast.
     */
    internal fun refreshErrorHandle() {
        if (errorTolerate == 5) {
            --errorTolerate
            val retryTimerInterval = 2_000.toLong()
            addTimerOnce(retryTimerInterval)
        } else if (errorTolerate > 5) {
            --errorTolerate
            refreshSetting()
        } else {
            if (errorTolerate > 0) --errorTolerate
            else activity?.runOnUiThread {
                Toast.makeText(activity, "Connection failed, please try again!",
                    Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun refreshSetting() {
        try {
            val primeDevice = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
            val refreshParam = RequestParam()
            refreshParam.deviceInfo = primeDevice.deviceInfo
            refreshParam.list = arrayListOf(0xBB, 0x13, 0, 0, 0, 0, 0, 0, 0, 0, 0x44, 0x44)
            refreshParam.handlePassThrough = {isSuccessful: Boolean, dataList: ArrayList<Int> ->
                if (isSuccessful && dataList.isNotEmpty())  {
                    // The reply's second value must echo the 0x13 sent in the request's second
                    // position; anything else counts as a failed refresh.
                    if (dataList[1] != 0x13) {
                        refreshErrorHandle()
                    } else {
                        //Successfully refresh and reset the error tolerate to 0
                        primeDevice.settingParameterModel.assemblyData = mViewModel.assemblyData
                        primeDevice.settingParameterModel.refreshDeviceData(primeDevice.deviceInfo, dataList)
                        // Zero stops the timer's requests and keeps onResume from restarting the
                        // timer.
                        errorTolerate = 0
                    }
                    activity?.runOnUiThread {
                        mRecyclerView.adapter?.notifyDataSetChanged()
                    }
                } else refreshErrorHandle()
            }
            activity?.let { (it as MainActivity).networkRequestQueue(RequestCommand.PASS_THROUGH, refreshParam) }
        } catch (ise: IllegalStateException) {
            ise.printStackTrace()
        } catch (iobe: IndexOutOfBoundsException) {
            iobe.printStackTrace()
        }
    }


    private fun setToolBar(v: View?) {
        val toolbar = v!!.findViewById<Toolbar>(R.id.mainToolBar)
        val title = toolbar.findViewById<TextView>(R.id.toolbar_title)
        title.text = mViewModel.subMenuTitle

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener{
            activity?.onBackPressed()
        }
        adaptToolbarColor(toolbar, title)
    }

    private fun adaptToolbarColor(toolbar: Toolbar, title: TextView){
        // Casts the host to MainActivity for its system-bar helpers, giving the toolbar, title and
        // status bar one fixed colour scheme.
        with(activity as MainActivity){
            setWindowFlagsForStatusBar()
            toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.TD120WToolBarBackground))
            title.setTextColor(Color.WHITE)
            setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
            tintSystemBarsAnimation(R.color.TD120WToolBarBackground, R.color.TD120WToolBarBackground, TintSystemBarBackgroundColor.ANIMATION_GLIMPSE)
        }
    }
}
