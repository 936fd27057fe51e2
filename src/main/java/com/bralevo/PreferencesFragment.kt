/*
 * Shows the preference list for the device at primeDeviceNo in the activity-scoped
 * EquipmentViewModel. The toolbar is titled from the view model's subMenuTitle, and its back arrow
 * pops the screen. onCreate must fetch the view model before onCreateView, because setToolBar
 * reads the title from it. onResume rebuilds the PreferencesAdapter each time. MainActivity
 * recolours the toolbar and system bars when the view is created, and tints the bars again,
 * quickly, when the view is destroyed.
 */
package com.bralevo

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor
import com.bralevo.ui.PreferencesAdapter
import com.bralevo.viewmodel.EquipmentViewModel

class PreferencesFragment : Fragment() {

    /**
     * Activity-scoped, so this is the same instance other fragments of the host activity use.
     */
    private lateinit var mViewModel: EquipmentViewModel
    private lateinit var mRecyclerView: RecyclerView
    private lateinit var mAdapter: PreferencesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activity?.let { mViewModel = ViewModelProvider(it).get(EquipmentViewModel::class.java) }
    }

    override fun onCreateView( inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_preferences, container, false)
        mRecyclerView = view.findViewById(R.id.preferences_recyclerView)
        // setToolBar reads mViewModel.subMenuTitle, which relies on onCreate having assigned
        // mViewModel first.
        setToolBar(view)
        return view
    }

    /**
     * Re-tints both system bars with the fast animation as this view goes away. Like
     * adaptToolbarColor, it needs MainActivity as host.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        (activity as MainActivity).tintSystemBarsAnimation(R.color.TD120WToolBarBackground, R.color.TD120WToolBarBackground,TintSystemBarBackgroundColor.ANIMATION_FAST)
    }

    override fun onResume() {
        super.onResume()
        // A new adapter on every resume keeps the list in step with the current prime device
        // whenever the fragment returns to the foreground.
        initRecyclerView()
    }

    private fun initRecyclerView(){
        val layoutManager = LinearLayoutManager(context)
        mRecyclerView.layoutManager = layoutManager
        val deviceEntity = mViewModel.deviceArrayList[mViewModel.primeDeviceNo]
        mAdapter = PreferencesAdapter(deviceEntity)
        mRecyclerView.adapter = mAdapter
    }

    private fun setToolBar(v: View){
        val toolbar: Toolbar = v.findViewById(R.id.mainToolBar)
        val toolbarTitle: TextView = toolbar.findViewById(R.id.toolbar_title)
        toolbarTitle.text = mViewModel.subMenuTitle
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        toolbar.setNavigationOnClickListener {
            // Only pops back. Unlike the detail screen, no keyboard is hidden here.
            activity?.onBackPressed()
        }
        adaptToolbarColor(toolbar, toolbarTitle)
    }

    /**
     * Each cast throws if the host is not MainActivity. Order: window flags, toolbar and title
     * colours, white status bar icons, then a brief tint of both bars.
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
