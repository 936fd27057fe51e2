/*
 * Shows the Help screen with the same toolbar setup as the About screen. onCreateView inflates the
 * layout and calls setToolBar before returning the view. setToolBar sets the Help title and a back
 * arrow that calls the activity's onBackPressed. adaptToolbarColor applies a light gray bar with a
 * black title and asks MainActivity for status bar flags, a DarkGray-to-LightGray tint applied
 * immediately, and black status bar icons.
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

import com.bralevo.Enum.StatusBarIconColor
import com.bralevo.Enum.TintSystemBarBackgroundColor

/**
 * A simple [Fragment] subclass.
 */
class HelpFragment : Fragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_help, container, false)

        setToolBar(view)

        return view
    }

    private fun setToolBar(v: View) {

        /*設置ActionBar 的 title*/
        val toolbar: Toolbar = v.findViewById(R.id.mainToolBar)

        /*設置幫助的title text*/
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        // getString needs an attached context, which holds here because onCreateView runs while
        // the fragment is attached.
        toolbarTitle.text = getString(R.string.title_Help)

        /*設置導航icon*/
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_blue_24dp)

        /*設置ToolBar 導航 iCon (返回鍵) 的 onClick*/
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }

        /*設置 ToolBar 的色调等*/
        adaptToolbarColor(toolbar, toolbarTitle)
    }

    private fun adaptToolbarColor(toolbar: Toolbar, titleTextView: TextView) {
        /*設置 StatusBar 的 window flags*/
        (activity as MainActivity).setWindowFlagsForStatusBar()
        // Every MainActivity call here uses an unchecked cast, so a null or different host
        // activity makes these lines throw before any color is applied.
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.LightGray))
        titleTextView.setTextColor(Color.BLACK)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.DarkGray, R.color.LightGray, TintSystemBarBackgroundColor.IMMEDIATELY)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.BLACK)
    }

}
