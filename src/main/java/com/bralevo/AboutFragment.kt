/*
 * Shows the About screen. onCreateView inflates the layout, sets up the shared toolbar through
 * setToolBar, then fills the version label. setToolBar gives the toolbar its title and a back
 * arrow that hands the tap to the host activity's back handling. adaptToolbarColor then makes the
 * toolbar light gray with a black title and asks the host for matching status bar flags, tint and
 * icon color. The fragment must be hosted by MainActivity, because each color step casts the
 * activity to that type.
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

class AboutFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_about, container, false)

        setToolBar(view)

        val versionNumber = view.findViewById<TextView>(R.id.about_version_number)

        // The version shown is a fixed literal in code, not read from the installed package.
        versionNumber.text = "2.1.12"
        return view
    }

    private fun setToolBar(v: View) {

        /*設置ActionBar 的 title*/
        val toolbar: Toolbar = v.findViewById(R.id.mainToolBar)

        /*設置關於的title text*/
        val toolbarTitle = toolbar.findViewById<TextView>(R.id.toolbar_title)
        toolbarTitle.text = getString(R.string.title_About)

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
        // Resolving the color needs a context, and this cast throws if the fragment is detached or
        // hosted by another activity.
        toolbar.setBackgroundColor(ContextCompat.getColor(activity as MainActivity, R.color.LightGray))
        titleTextView.setTextColor(Color.BLACK)
        (activity as MainActivity).tintSystemBarsAnimation(R.color.DarkGray, R.color.LightGray, TintSystemBarBackgroundColor.IMMEDIATELY)
        (activity as MainActivity).setStatusBarIconColorImmediately(StatusBarIconColor.BLACK)
    }

}
