/*
 * Drives MainActivity under Robolectric through AppDriver. Each test launches the activity inside
 * a use block, so it is closed when the block ends, and then checks one area: the device list on
 * start, the permission prompt, the display configuration or the navigation drawer. The first test
 * launches twice in a row, which shows that devices added in one launch come back in the next. The
 * drawer tests share one helper that stands in for a tap on a drawer entry.
 */
package com.bralevo

import android.content.Intent
import android.content.pm.PackageManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The start and the drawer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Every test starts from AppDriver.prepare() with its defaults. The permission test calls
     * prepare again with grant = false, which replaces those defaults for that test only.
     */
    @Before fun setUp() = AppDriver.prepare()

    @Test
    fun startOpensTheDeviceListWithTheSavedDevices() {
        AppDriver.launch().use { first ->
            assertTrue(AppDriver.currentFragment(first.get()) is MainFragment)
            val empty = AppDriver.currentFragment(first.get()).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
            // The adapter counts one row more than there are saved devices. Here that gives 1 with
            // nothing saved; the second launch below gives 7 for 6 devices.
            assertEquals(1, empty.adapter!!.itemCount)
            assertEquals("Add new device succeed!", AppDriver.addDevices(first.get()))
        }
        // Everything this second launch sees was saved by the first launch's addDevices. Nothing
        // is added in between.
        AppDriver.launch().use { again ->
            val activity = again.get()
            assertEquals(6, activity.mViewModel.deviceArrayList.size)
            val list = AppDriver.currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
            assertEquals(7, list.adapter!!.itemCount)
        }
    }

    @Test
    fun deniedPermissionShowsHelpWithExitAndSetting() {
        AppDriver.prepare(grant = false)
        AppDriver.launch().use { c ->
            val activity = c.get()
            // The activity asks for permissions on launch because prepare left them ungranted. 123
            // is the request code its result handler answers to.
            val asked = shadowOf(activity).lastRequestedPermission
            assertEquals(123, asked.requestCode)
            // an interrupted request answers with empty arrays: nothing happens until the real answer
            activity.onRequestPermissionsResult(123, arrayOf(), IntArray(0))
            assertEquals(null, ShadowDialog.getLatestDialog())
            // One denied permission is enough to bring up the help dialog, even though the other
            // one is granted.
            activity.onRequestPermissionsResult(123, asked.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
            val help = ShadowDialog.getLatestDialog() as AlertDialog
            // The title is read from the shadow first. If that is empty, it is read from the
            // dialog's own title view, so the check holds whichever way the dialog sets its title.
            assertEquals("Help", shadowOf(help).title.toString().ifEmpty { help.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() })
            assertEquals("Setting", help.getButton(AlertDialog.BUTTON_POSITIVE).text)
            // The negative button is the exit. After the pump the activity is finishing, and the
            // view model still records the essential permission as not granted.
            help.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            AppDriver.pump(100)
            assertTrue(activity.isFinishing)
            assertFalse(activity.mViewModel.essentialPermissionGranted)
        }
    }

    @Test
    fun aLargerSystemFontKeepsTheDisplayDensity() {
        // The font scale is raised to 1.3 before launch. The launched activity's configuration
        // must still report a scale of 1.
        RuntimeEnvironment.setFontScale(1.3f)
        // a screen whose physical dpi is not its logical density
        val metrics = AppDriver.app.resources.displayMetrics
        // Setting xdpi makes the physical dpi differ from densityDpi. A density taken from the
        // physical value would then fail the equality check below.
        metrics.xdpi = 440f
        val densityDpi = metrics.densityDpi
        AppDriver.launch().use { c ->
            val configuration = c.get().resources.configuration
            assertEquals(1f, configuration.fontScale)
            assertEquals(densityDpi, configuration.densityDpi)
        }
    }

    /**
     * Imitates a tap on a drawer entry. It selects the menu item, then reports the drawer closed,
     * then pumps 300 ms so that the resulting screen change or intent has taken place before the
     * caller checks it.
     */
    private fun drawer(activity: MainActivity, id: Int) {
        val drawerView = activity.findViewById<NavigationView>(R.id.drawer_view)
        activity.onNavigationItemSelected(drawerView.menu.findItem(id))
        activity.onDrawerClosed(drawerView)
        AppDriver.pump(300)
    }

    @Test
    fun drawerOpensHelpAboutFeedbackAndExits() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            drawer(activity, R.id.drawerID_about)
            val about = AppDriver.currentFragment(activity)
            assertTrue(about is AboutFragment)
            // 2.1.12 is also the version the feedback mail text must start with below.
            assertEquals("2.1.12", about.requireView().findViewById<TextView>(R.id.about_version_number).text)
            // Back leaves the about screen before the next drawer entry is chosen.
            activity.onBackPressedDispatcher.onBackPressed()
            drawer(activity, R.id.drawerID_help)
            assertTrue(AppDriver.currentFragment(activity) is HelpFragment)

            drawer(activity, R.id.drawerID_feedback)
            val mail = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_SENDTO, mail.action)
            assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith("Version:2.1.12"))
            // With checkActivities(true), the shadow application refuses intents that no activity
            // resolves. The second feedback tap therefore finds no mail client and must show the
            // toast instead.
            shadowOf(activity.application).checkActivities(true)
            drawer(activity, R.id.drawerID_feedback)
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No email client found"))

            drawer(activity, R.id.drawerID_exit)
            assertTrue(activity.isFinishing)
        }
    }
}
