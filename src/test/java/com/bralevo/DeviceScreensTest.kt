/*
 * Opens each device screen from a polled list through AppDriver.addAndPoll and openDevice, then
 * works its toolbar: renew, mute, settings behind a password, Preferences with a CSV export, and
 * the range popup over the plot. The private helpers share one pattern: change a device in
 * BLNetwork.state, act through the UI, then pump until the app shows the change, so a request and
 * its reply both have to pass. The helpers that open other screens end back on the device screen,
 * so one test can call them one after another. One test draws the chart views directly to check
 * their scaling, date span and step bar; the last stops every device answering and checks the
 * failure paths.
 */
package com.bralevo

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import blnetwork.BLNetwork
import com.bralevo.AppDriver.currentFragment
import com.bralevo.AppDriver.pump
import com.bralevo.AppDriver.pumpUntil
import com.bralevo.deviceDev2615.Dev2615Fragment
import com.bralevo.deviceDev2615.Dev2615plottView
import com.bralevo.deviceHD220W.HD220WFragment
import com.bralevo.deviceHD220W.HD220WPlotView
import com.bralevo.deviceHD220W.HD220WStepBar
import com.bralevo.deviceSYL2615.SYL2615Fragment
import com.bralevo.deviceTD120W.TD120WFragment
import com.bralevo.deviceTD120W.TD120WifiChartView
import com.bralevo.deviceTH220W.TH220WFragment
import com.bralevo.deviceTH220W.TH220WPlotView
import com.bralevo.deviceWSD1500H.WSD1500HplotView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The device screens besides type 7's (SYL2615, TD120W, Dev2615, TH220W, HD220W). */
@RunWith(RobolectricTestRunner::class)
class DeviceScreensTest {
    @Before fun setUp() {
        AppDriver.prepare()
        // Storage is reported mounted before each test; exports are read back from
        // getExternalFilesDir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    /**
     * Looks a device up on the network by type; first throws if none has that type, which fails
     * the test.
     */
    private fun device(type: Int) = BLNetwork.state.devices.first { it.type == type }

    /** Mute on the screen's toolbar: the device's alarm is cleared and the toast says so. */
    private fun assertMutes(activity: MainActivity, type: Int) {
        // Raising the alarm first makes the mute visible: only a write to the device brings it
        // back to 0.
        device(type).alarm = 1
        // Clearing toasts keeps an earlier Buzzer muted! from meeting the condition below.
        ShadowToast.reset()
        AppDriver.toolbarItem(activity, R.id.menuItem_mute)
        // Both must hold at once: the device cleared its alarm and the app said so.
        assertTrue(pumpUntil(5_000) { device(type).alarm == 0 && ShadowToast.getTextOfLatestToast() == "Buzzer muted!" })
    }

    /**
     * Settings open at once while no password is required; with customA 1 a wrong password keeps
     * the screen and the device's own one opens the settings list showing [firstRow].
     */
    private fun assertSettingsBehindPassword(activity: MainActivity, type: Int, item: Int, firstRow: String) {
        // Kept to check by identity that a refused password leaves the very same fragment showing.
        val screen = currentFragment(activity)
        // With customA still unset the item opens settings with no prompt; Back then returns to
        // the device screen.
        AppDriver.toolbarItem(activity, item)
        assertTrue(currentFragment(activity) is SettingsFragment)
        activity.onBackPressedDispatcher.onBackPressed()
        pump(300)
        // customA 1 on the selected device's entity turns the password prompt on.
        activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo].deviceInfo.customA = 1
        AppDriver.toolbarItem(activity, item)
        AppDriver.enterPassword("999")
        // The title is read from the shadow and, if that is empty, from the dialog's alertTitle
        // view.
        assertEquals("Error", shadowOf(ShadowDialog.getLatestDialog() as AlertDialog).title.toString()
            .ifEmpty { ShadowDialog.getLatestDialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString() })
        assertTrue(currentFragment(activity) === screen)
        AppDriver.toolbarItem(activity, item)
        // The device's own password as the network holds it, passed as text.
        AppDriver.enterPassword(device(type).password.toString())
        assertTrue(currentFragment(activity) is SettingsFragment)
        // The wait lets the settings list fill; firstRow differs from screen to screen.
        assertTrue(pumpUntil(5_000) { firstRow in AppDriver.listTexts(activity, R.id.settings_recyclerView) })
        activity.onBackPressedDispatcher.onBackPressed()
        pump(300)
    }

    /** Preferences from the toolbar, then its Export row: the CSV file the chooser shares. */
    private fun exportThroughPreferences(activity: MainActivity, item: Int): List<String> {
        // Opens Preferences, whose Export row AppDriver taps; a null chooser here would fail at
        // the !!.
        AppDriver.toolbarItem(activity, item)
        assertTrue(currentFragment(activity) is PreferencesFragment)
        val chooser = AppDriver.exportFromPreferences(activity)!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser wraps the send intent, which carries the file as EXTRA_STREAM.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("application/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("com.smokinit.provider", uri.authority)
        // The URI's last path segment is the file name inside the app's external files dir.
        val file = File(activity.getExternalFilesDir(null), uri.lastPathSegment!!)
        val alias = activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo].deviceInfo.alias
        // The name holds the selected device's alias, so the export belongs to the prime device.
        assertTrue(file.name, file.name.startsWith("Smoker Controller-$alias-") && file.name.endsWith(".csv"))
        // The latest dialog is closed again once the chooser is out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        return file.readLines()
    }

    /** The range popup over the plot: [pick] changes parameters[3] and the points are fetched again. */
    private fun assertRangeRefetches(activity: MainActivity, type: Int, pick: Int, range: Double, last: () -> Int) {
        // The prime device's info, whose parameters[3] holds the chosen range.
        val info = activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo].deviceInfo
        // Waits until the plot's newest point equals the device's reading, so a later change can
        // be told apart.
        assertTrue(pumpUntil(5_000) { last() == device(type).status[0] })
        // A reading 10 higher: if status[0] was 200, the plot must end on 210 after the refetch.
        device(type).status[0] += 10
        // touch_scale opens the range popup, and pick is the item chosen in it.
        currentFragment(activity).requireView().findViewById<View>(R.id.touch_scale).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(pick, 0)
        // The range lands in parameters[3] at once; the new points show only after pumping.
        assertEquals(range, info.parameters[3], 0.0)
        assertTrue(pumpUntil(5_000) { last() == device(type).status[0] })
    }

    @Test
    fun syl2615RenewsMutesOpensSettingsBehindThePasswordAndExports() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            // Adds the devices and polls them before any screen is opened.
            AppDriver.addAndPoll(activity)
            val screen = AppDriver.openDevice(activity, 2)
            assertTrue(screen is SYL2615Fragment)
            assertEquals("SYL-2615", AppDriver.toolbarTitle(activity))
            ShadowToast.reset()
            // Renew on this screen toasts Refreshed! straight away, with no pumping.
            AppDriver.toolbarItem(activity, R.id.menuItem_renew)
            assertEquals("Refreshed!", ShadowToast.getTextOfLatestToast())
            assertMutes(activity, 2)

            assertSettingsBehindPassword(activity, 2, R.id.menuItem_setting, "CSP")
            assertTrue(currentFragment(activity) is SYL2615Fragment)

            val csv = exportThroughPreferences(activity, R.id.menuItem_preferences)
            // Three time and PV pairs, then CSP and HSP: eight columns.
            assertEquals("time,PV,time,PV,time,PV,CSP,HSP", csv[0])
            // A header and 200 data rows.
            assertEquals(201, csv.size)
            // the newest PV is the device's reading; CSP its set value
            val last = csv.last().split(",")
            assertEquals(listOf("200", "220"), listOf(last[1], last[6]))
            // the newest reading is dated by the device, not in the future; the older ones before it
            assertTrue(last[0], last[0] <= SimpleDateFormat("yyyy/MM/dd/HH:mm", Locale.US).format(Date()))
            // The first data row is dated before the last one.
            assertTrue(csv[1].split(",")[0] < last[0])
        }
    }

    @Test
    fun td120wRangeRenewMuteSettingsPreferencesAndExport() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addAndPoll(activity)
            assertTrue(AppDriver.openDevice(activity, 10) is TD120WFragment)
            assertEquals("TD120-W", AppDriver.toolbarTitle(activity))
            val plot = { currentFragment(activity).requireView().findViewById<TD120WifiChartView>(R.id.plotView) }
            // The 1 Day item sets parameters[3] to 1.0, and the plot then labels its scale 1Day.
            assertRangeRefetches(activity, 10, R.id.chart_1day, 1.0) { plot().drawPoint1st.last() }
            assertEquals("1Day", plot().scaleText)

            ShadowToast.reset()
            AppDriver.toolbarItem(activity, R.id.menuItem_renew)
            assertEquals("Refreshed!", ShadowToast.getTextOfLatestToast())
            assertMutes(activity, 10)
            assertSettingsBehindPassword(activity, 10, R.id.menuItem_setting, "CSP")
            assertTrue(currentFragment(activity) is TD120WFragment)

            val csv = exportThroughPreferences(activity, R.id.menuItem_preferences)
            assertEquals("Time,PV,CSP,HSP", csv[0])
            // A header and 600 rows; after each row's time come PV, CSP and HSP.
            assertEquals(601, csv.size)
            assertEquals(listOf("82", "75", "68"), csv.last().split(",").drop(1))
        }
    }

    @Test
    fun dev2615RangeRenewMuteSettingsAndExport() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addAndPoll(activity)
            assertTrue(AppDriver.openDevice(activity, 9000) is Dev2615Fragment)
            assertEquals("SYL2615_Dev_Demo", AppDriver.toolbarTitle(activity))
            val plot = { currentFragment(activity).requireView().findViewById<Dev2615plottView>(R.id.chartView) }
            // On this screen the 10 hours item is the one that sets parameters[3] to 1.0.
            assertRangeRefetches(activity, 9000, R.id.chart_10hours, 1.0) { plot().drawPoint1st.last() }
            assertEquals("10 hour", plot().scaleText)

            // renew: the chart is fetched again before "Refreshed!"
            device(9000).status[0] = 200
            ShadowToast.reset()
            AppDriver.toolbarItem(activity, R.id.menuItem_renew)
            // Here renew is asynchronous: Refreshing... shows first, Refreshed! only after the
            // chart came back.
            assertTrue(pumpUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Refreshed!" })
            assertTrue(ShadowToast.showedToast("Refreshing..."))
            assertEquals(200, plot().drawPoint1st.last())
            assertMutes(activity, 9000)
            // This screen's settings hang off another toolbar item and open on Smkr Hi Alarm.
            assertSettingsBehindPassword(activity, 9000, R.id.menuItem_control_setting, "Smkr Hi Alarm")

            val csv = exportThroughPreferences(activity, R.id.menuItem_preferences)
            assertEquals("Time,Pit,SV1,Food,SV2", csv[0])
            // A header and 600 rows; the last holds the pit reading, SV1, the food reading and
            // SV2.
            assertEquals(601, csv.size)
            assertEquals(listOf("200", "225", "140", "165"), csv.last().split(",").drop(1))
        }
    }

    @Test
    fun th220wAndHd220wShowTheAliasTheStoredPointsAndGoBack() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addAndPoll(activity)
            // One screen for each of types 3 and 1; the check accepts either fragment.
            for (type in listOf(3, 1)) {
                val entity = activity.mViewModel.deviceArrayList.first { it.deviceInfo.type == type }
                // Points are stored on the entity before the screen opens, with two -1000 entries
                // ahead of the first reading.
                entity.graphPoints = arrayListOf(-1000, -1000, 70, 71, 72)
                entity.setPoints = arrayListOf(-1000, -1000, 45, 45, 46)
                val screen = AppDriver.openDevice(activity, type)
                assertTrue(screen is TH220WFragment || screen is HD220WFragment)
                assertEquals(entity.deviceInfo.alias, AppDriver.toolbarTitle(activity))
                val plot = screen.requireView().findViewById<View>(R.id.plotView)
                // The two plot classes share no type here, so each is cast to reach its two point
                // arrays.
                val (first, second) = when (plot) {
                    is TH220WPlotView -> plot.drawPoint1st to plot.drawPoint2st
                    else -> (plot as HD220WPlotView).drawPoint1st to plot.drawPoint2st
                }
                // drawn from the first valid point on
                assertEquals(listOf(70, 71, 72, -1000), first.take(4))
                // Set points are shifted the same way, with -1000 filling what follows.
                assertEquals(listOf(45, 45, 46, -1000), second.take(4))
                // A full measure, layout and draw at 1080 by 800 must run on these points without
                // throwing.
                plot.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
                plot.layout(0, 0, 1080, 800)
                plot.draw(Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888)))

                // The toolbar's back arrow returns to the list before the next type.
                AppDriver.toolbarBack(activity)
                assertTrue(currentFragment(activity) is MainFragment)
            }
        }
    }

    @Test
    fun chartsKeepADeepTroughInTheFrameAndDateAndDivideTheirSpans() {
        // An empty attribute set; the views are built with no screen around them.
        val attrs = Robolectric.buildAttributeSet().build()
        // a small peak of 10 and a trough of -500: the scale reaches down to the trough
        fun trough(size: Int) = IntArray(size) { -1000 }.also { it[size - 2] = 10; it[size - 1] = -500 }
        // Sizes differ per view, from 101 to 303 points; only the last two hold data.
        val plots = listOf(
            HD220WPlotView(AppDriver.app, attrs).apply { drawPoint1st = trough(101) },
            TH220WPlotView(AppDriver.app, attrs).apply { drawPoint1st = trough(101) },
            TD120WifiChartView(AppDriver.app, attrs).apply { drawPoint1st = trough(201) },
            Dev2615plottView(AppDriver.app, attrs).apply { drawPoint1st = trough(101) },
            WSD1500HplotView(AppDriver.app, attrs).apply { drawPoint1st = trough(303) })
        for (plot in plots) {
            // Layout alone gives each view its 1080 by 800 size before draw.
            plot.layout(0, 0, 1080, 800)
            plot.draw(Canvas(Bitmap.createBitmap(1080, 800, Bitmap.Config.ARGB_8888)))
            // minValue is private, so it is read by reflection after draw has set it; -500 or
            // lower keeps the trough in the frame.
            val minValue = plot.javaClass.getDeclaredField("minValue").apply { isAccessible = true }.getInt(plot)
            assertTrue("${plot.javaClass.simpleName}: $minValue", minValue <= -500)
        }

        // HD220W's thirty-day span: the oldest of 101 points is 30 days before the newest
        val day = SimpleDateFormat("yyyy/MM/dd", Locale.US)
        // 100 gaps of 2 × 12960 seconds make 2,592,000 seconds, which is 30 days, so the first of
        // 101 points is dated 30 days before now.
        assertEquals(day.format(Date(System.currentTimeMillis() - 100 * 2 * 12960 * 1000L)),
            (plots[0] as HD220WPlotView).getPointDate(0, 0, 4, IntArray(101) { 50 }, "yyyy/MM/dd"))

        // HD220W's step bar: eight equal steps, a divider between each two
        val bar = HD220WStepBar(AppDriver.app, attrs)
        // An 800-pixel bar, so eight equal steps are 100 pixels each.
        bar.layout(0, 0, 800, 40)
        val canvas = Canvas(Bitmap.createBitmap(800, 40, Bitmap.Config.ARGB_8888))
        bar.draw(canvas)
        // Seven dividers start at x 100, 200 and on to 700, and no other line is drawn.
        assertEquals((1..7).map { it * 100f }, (0 until shadowOf(canvas).linePaintHistoryCount).map { shadowOf(canvas).getDrawnLine(it).startX })
    }

    @Test
    fun exportAndManualRefreshReportFailureWhenTheDeviceStopsAnswering() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addAndPoll(activity)
            // Every device leaves the network, so no request gets an answer.
            BLNetwork.state.devices.forEach { it.joined = false }
            // a row whose type is not known yet opens nothing
            val hd220w = activity.mViewModel.deviceArrayList.indexOfFirst { it.deviceInfo.type == 1 }
            // A type of 0 reads as not yet known, and tapping that row leaves the list showing.
            activity.mViewModel.deviceArrayList[hd220w].deviceInfo.deviceType = 0
            AppDriver.tapDevice(activity, hd220w)
            assertTrue(currentFragment(activity) is MainFragment)
            // Types 2, 10 and 9000 open the SYL2615, TD120W and Dev2615 screens, as in the tests
            // above.
            for (type in listOf(2, 10, 9000)) {
                AppDriver.openDevice(activity, type)
                // Dev2615's renew waits for a chart reply, so with no answer it ends on the
                // failure toast.
                if (type == 9000) {
                    ShadowToast.reset()
                    AppDriver.toolbarItem(activity, R.id.menuItem_renew)
                    assertTrue(pumpUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Refresh failed, please try again." })
                }
                AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
                ShadowToast.reset()
                // No chooser comes back; the export ends with the failure toast and the latest
                // dialog closed.
                assertNull(AppDriver.exportFromPreferences(activity))
                assertEquals("$type", "Export data failed, please try again.", ShadowToast.getTextOfLatestToast())
                assertFalse(ShadowDialog.getLatestDialog().isShowing)
                // Two backs: from Preferences to the device screen, then to the list for the next
                // type.
                activity.onBackPressedDispatcher.onBackPressed()
                activity.onBackPressedDispatcher.onBackPressed()
                pump(300)
            }
        }
    }
}
