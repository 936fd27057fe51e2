/*
 * Shows the shared device list from the activity-scoped EquipmentViewModel and keeps it current by
 * polling one device at a time. While the fragment is resumed, a java.util.Timer calls autoRefresh
 * on its own thread, and every fourth tick sends one pass-through request through MainActivity for
 * the next device in the list. Replies update that device's entry and redraw the list. A swipe or
 * a fresh fragment sets initializerRefresh, which makes the timer thread run one fast pass over
 * all devices at 150 ms ticks before going back to 1000 ms. cancelTimer and addTimer are called
 * from both the main thread and the timer thread.
 */
package com.bralevo

import android.graphics.Color
import android.os.Bundle
import android.util.Log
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
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.bralevo.Enum.FragmentList
import com.bralevo.Enum.RequestCommand
import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.Model.RequestParam
import com.bralevo.ui.DeviceAdapter
import com.bralevo.viewmodel.EquipmentViewModel

import java.util.Timer
import java.util.TimerTask

class MainFragment: Fragment() {
    lateinit var mViewModel : EquipmentViewModel
    lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: DeviceAdapter
    private lateinit var timer : Timer
    /**
     * Set to 2 during a fast pass and 0 otherwise; the timer drops back to 1000 ms when the pass
     * reaches the last device.
     */
    private var boostTimer : Int = 0
    private var swipeRefresh: SwipeRefreshLayout? = null
    /**
     * Counts timer ticks between requests. The starting value is replaced by 0 on the first tick,
     * because initializerRefresh starts true.
     */
    private var increaseFrequency = 100
    private var initializerRefresh = true
    /**
     * Index of the device most recently polled, or -1 before the first request of a fast pass.
     */
    var refreshSchedule = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let {
            // Scoped to the activity, so the device list and deletion flags are shared with other
            // fragments of the same activity.
            mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val v = inflater.inflate(R.layout.fragment_main, container, false)
        mRecyclerView = v.findViewById(R.id.main_recyclerView)
        setToolBar(v)
        swipeRefresh = v.findViewById(R.id.swipeRefresh)
        swipeRefresh?.setColorSchemeResources(R.color.colorPrimary)
        // Only raises a flag. The timer thread notices it on its next tick, and the spinner stays
        // on until the fast pass ends.
        swipeRefresh?.setOnRefreshListener {
            initializerRefresh = true
        }
        return v
    }

    override fun onResume() {
        super.onResume()
        // A new adapter is built on every resume, over the same list held by the view model.
        initRecyclerView()
        addTimer(1000)
        // A pending row removal is handled here once, and after that on every timer tick.
        mViewModel.delay (600) {
            detectorDeviceSize()
        }
    }

    override fun onPause() {
        super.onPause()
        cancelTimer()
    }

    /**
     * Synchronized on the fragment so that onPause and the timer thread's swap in autoRefresh
     * cannot interleave.
     */
    @Synchronized private fun cancelTimer () {
        timer.cancel()
        timer.purge()
        Log.i("MainFragmentTimerToggle", "timer Cancel")
    }

    @Synchronized private fun addTimer (markInterval : Long) {
        // The timer thread swaps timers in autoRefresh: once onPause has begun it starts none.
        if (!isResumed) return
        timer = Timer()
        timer.schedule(object: TimerTask() {
            override fun run() {
                Log.i("MainFragmentTimerToggle", "timer toggle")
                autoRefresh()
            }
        }, markInterval, markInterval)
        Log.i("MainFragmentTimerToggle", "timer Start")
    }

    private fun detectorDeviceSize () {
        // When the view model flags a deletion, the removal of row primeDeviceNo is posted to the
        // UI thread, and the flag is cleared so it fires only once.
        if (mViewModel.deviceDeletingRefreshUI) {
            activity?.runOnUiThread { mRecyclerView.adapter?.notifyItemRemoved(mViewModel.primeDeviceNo) }
            mViewModel.deviceDeletingRefreshUI = false
        }
    }

    private fun executeRefresh () {
        try {
            // The reply may come after refreshSchedule has moved on to the next device.
            val deviceNo = refreshSchedule
            val deviceEntity = mViewModel.deviceArrayList[deviceNo]
            val requestParam = RequestParam()
            requestParam.deviceInfo = deviceEntity.deviceInfo
            // A device whose type is still 0 gets 0xFF as the second value, which asks for its
            // type. Any other device gets 0x01.
            val request = if (deviceEntity.deviceInfo.deviceType == 0) { 0xFF } else { 0x01 }
            requestParam.list = arrayListOf(
                0xBB,request,0x00,0x00,0x00,0x00,
                0x00,0x00,0x00,0x00,0x44,0x44
            )
            requestParam.handlePassThrough = { successful, dataList ->
                if ((successful) && (dataList.isNotEmpty())) {
                    deviceEntity.deviceInfo.communicationSuccess()
                    // If the second value is 0xFF, the third and fourth values carry the type as a
                    // high and a low byte, for example 0x00 and 0x07 give 7. Any other value is
                    // passed to the view model as status data for deviceNo.
                    val condition = dataList[1]
                    if (condition != 0xFF) {
                        mViewModel.parseThumbnailFromValidDataList(deviceNo,dataList)
                    } else {
                        deviceEntity.deviceInfo.deviceType = 256*dataList[2] + dataList[3]
                        deviceEntity.deviceInfo.alias = initDeviceAlias(deviceEntity.deviceInfo.deviceType)
                    }
                    activity?.runOnUiThread { mRecyclerView.adapter?.notifyDataSetChanged() }
                }
            }
            (activity as MainActivity).networkRequestQueue(RequestCommand.PASS_THROUGH, requestParam)
        } catch (e: IllegalStateException) {
            e.printStackTrace()
        } catch (e: IndexOutOfBoundsException) {
            e.printStackTrace()
        }
    }

    /**
     * Runs on the timer thread on each tick. With a 150 ms interval a device is polled every 600
     * ms, and with 1000 ms every 4 s.
     */
    private fun autoRefresh () {
        if (initializerRefresh) {
            // This cancels the timer whose thread is running this code. The task in progress
            // finishes, and addTimer then starts a new 150 ms timer.
            cancelTimer()
            refreshSchedule = -1
            increaseFrequency = 0
            initializerRefresh = false
            boostTimer = 2
            addTimer(150)
            Log.i("MainFragmentTimerToggle", "change to 150")
        }
        detectorDeviceSize()
        // After a reset, the counter goes 0, 1, 2, 3 over four ticks, so the first request goes
        // out on the fourth tick.
        if (increaseFrequency > 2) {
            increaseFrequency = 0
            Log.i("MainFragmentTimerToggle", "execute to refresh")
            if (!mViewModel.deviceArrayList.isEmpty()) {
                // Wraps back to 0 after the last index, so the polling cycles through the devices
                // indefinitely.
                refreshSchedule ++
                if (refreshSchedule >= mViewModel.deviceArrayList.size) {
                    refreshSchedule = 0
                }
                executeRefresh()
            }
            // An empty list ends the fast pass at once (refreshSchedule stays -1).
            if (boostTimer > 0) {
                // With 3 devices, the fast pass polls indices 0, 1 and 2. At index 2, boostTimer
                // drops from 2 to 1 and then to 0, which restores the 1000 ms timer and stops the
                // swipe spinner.
                if (refreshSchedule >= mViewModel.deviceArrayList.size-1) {
                    if (boostTimer > 1) {boostTimer -= 1}
                    if (boostTimer == 1) {
                        boostTimer = 0
                        cancelTimer()
                        addTimer(1000)
                        activity?.runOnUiThread {
                            if (swipeRefresh?.isRefreshing == true) {
                                swipeRefresh?.isRefreshing = false
                                Toast.makeText(activity, "Refreshed!", Toast.LENGTH_SHORT).show() }
                        }
                        Log.i("MainFragmentTimerToggle", "change to 1000, refreshSchedule: $refreshSchedule")
                    }
                }
            }
        } else {
            increaseFrequency ++
        }
    }

    private fun initRecyclerView () {
        val layoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = layoutManager
        mAdapter = DeviceAdapter( mViewModel.deviceArrayList)
        mRecyclerView.adapter = mAdapter
    }

    private fun setToolBar (v: View) {
        val toolbar = v.findViewById<Toolbar>(R.id.mainToolBar)
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        // Sets a fixed title string.
        toolbarTitle.text = "Smokin-It by Auber"
        toolbar.setNavigationIcon(R.drawable.ic_menu_black_24dp)
        toolbar.setNavigationOnClickListener {
            (activity as MainActivity).openDrawer()
        }
        toolbar.inflateMenu(R.menu.menu_main)
        toolbar.setOnMenuItemClickListener{
            when(it.itemId){
                R.id.addNewDevice -> {
                    (activity as MainActivity).showFragment(FragmentList.ADD_DEVICE)
                }
                else -> Toast.makeText(getContext(), "invalid click", Toast.LENGTH_LONG).show()
            }
            true
        }
        // Applies light toolbar colors and black status-bar icons through MainActivity each time
        // the view is created.
        adaptToolbarColor(toolbar, toolbarTitle)
    }

    private fun adaptToolbarColor (toolbar: Toolbar, title: TextView) {
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.LightGray))
        title.setTextColor(Color.BLACK)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.DarkGray, R.color.LightGray, TintSystemBarBackgroundColor.IMMEDIATELY)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.BLACK)
    }

    //get device alias from deviceType
    fun initDeviceAlias (deviceType: Int) : String {
        return when (deviceType) {
            1 -> "HD220W"
            2 -> "SYL-2615"
            3 -> "TH220W"
            5 -> "WS-1211GPH"
            6 -> "WSD-H-Wifi"
            7 -> "Smokin-It"
            8 -> "SSV5_beta1.0"
            9 -> "DSPR500_beta1.0"
            10 -> "TD120-W"
            9000 -> "SYL2615_Dev_Demo"
            else -> "unknown"
        }
    }
}
