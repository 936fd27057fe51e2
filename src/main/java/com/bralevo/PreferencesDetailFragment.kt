/*
 * Shows a list built by PreferencesDetailAdapter for one device, under a toolbar titled with the
 * device alias string. The device is the entry at primeDeviceNo in the activity-scoped
 * EquipmentViewModel. onCreate caches that entry for the commit step, while onResume rebuilds the
 * adapter from a fresh lookup. The toolbar's check item copies mirrorAlias into alias and leaves,
 * and the back arrow leaves without copying. Both actions hide the soft keyboard first.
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

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.database.DeviceEntity
import com.bralevo.ui.PreferencesDetailAdapter
import com.bralevo.viewmodel.EquipmentViewModel

class PreferencesDetailFragment : Fragment() {

    /**
     * Scoped to the activity, so every fragment of the same activity gets this instance and shares
     * its deviceArrayList and primeDeviceNo.
     */
    private lateinit var mViewModel: EquipmentViewModel
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: PreferencesDetailAdapter
    /**
     * Set once in onCreate. This is the object whose deviceInfo.alias the check action overwrites.
     */
    private var deviceEntity: DeviceEntity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java) }
        deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_settings_detail, container, false)
        // Toolbar wiring happens once per created view; the list itself is filled later, in
        // onResume.
        setToolBar(view)
        mRecyclerView = view.findViewById(R.id.settings_detail_recyclerView)
        return view
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so coming back to this screen shows the data of the current
        // prime device.
        initRecyclerView()
    }

    private fun initRecyclerView(){
        val layoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = layoutManager
        // Looked up again here rather than reusing the field cached in onCreate.
        val deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
        mAdapter = PreferencesDetailAdapter(deviceEntity)
        mRecyclerView.adapter = mAdapter
    }

    private fun closeKeyboard(){
        // Does nothing when no view has focus. The focused view's window token tells the input
        // method which window's keyboard to hide.
        activity?.currentFocus?.let {
            val inputMethodManager = activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputMethodManager.hideSoftInputFromWindow(it.windowToken,0)
        }
    }

    /**
     * If the cached entity or its deviceInfo is null, nothing is copied, but the screen still
     * closes.
     */
    private fun completeChangeParameter(){
        deviceEntity?.deviceInfo?.let { deviceInfo ->
            deviceInfo.alias = deviceInfo.mirrorAlias
        }
        activity?.onBackPressed()
    }

    private fun setToolBar(v: View){
        val toolbar: Toolbar = v.findViewById(R.id.mainToolBar)
        val toolbarTitle: TextView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.preferences_device_alias)
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // Leaving this way skips completeChangeParameter, so alias keeps the value it had before.
        toolbar.setNavigationOnClickListener {
            closeKeyboard()
            activity?.onBackPressed()
        }

        toolbar.inflateMenu(R.menu.menu_setting_check)
        // Returns true for every item, so any menu click counts as handled; only checkImage
        // commits.
        toolbar.setOnMenuItemClickListener {menuItem ->
            if (menuItem.itemId == R.id.checkImage){
                closeKeyboard()
                completeChangeParameter()
            }
            true
        }
        adaptToolbarColor(toolbar, toolbarTitle)
    }

    /**
     * Needs MainActivity as host, since each cast throws otherwise. It sets the window flags,
     * colours the toolbar and title, switches the status bar icons to white, then runs a brief
     * tint of both system bars to the toolbar colour.
     */
    private fun adaptToolbarColor(toolbar: Toolbar, toolbarTitle: TextView){
        (activity as MainActivity).setWindowFlagsForStatusBar()
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity,R.color.TD120WToolBarBackground))
        toolbarTitle.setTextColor(Color.WHITE)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.WHITE)
        (activity as MainActivity).tintSystemBarsAnimation(
            R.color.TD120WToolBarBackground,R.color.TD120WToolBarBackground,
            TintSystemBarBackgroundColor.ANIMATION_GLIMPSE)
    }
}
