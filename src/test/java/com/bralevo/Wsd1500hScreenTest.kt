/*
 * Drives the type-7 device screen against AppDriver.smoker. Each test changes the device's status
 * array, alarm or presence in BLNetwork, then pumps the looper until the screen or the device
 * reflects the change. Summary values are read through AppDriver.labelled. Snackbar texts are read
 * from the whole window, because the snackbar is looked for there rather than in the fragment's
 * view. Taps on the summary bar, output bar and lid view go through AppDriver.tapAt with a
 * fractional position. Tones are reset before each test, so any played tone comes from the current
 * test.
 */
package com.bralevo

import android.view.View
import android.widget.Button
import blnetwork.BLNetwork
import com.bralevo.AppDriver.currentFragment
import com.bralevo.AppDriver.pump
import com.bralevo.AppDriver.pumpUntil
import com.bralevo.AppDriver.shownTexts
import com.bralevo.deviceDev2615.Dev2615openLidView
import com.bralevo.deviceWSD1500H.WSD1500HFragment
import com.bralevo.deviceWSD1500H.WSD1500HplotView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator

/** The type-7 device screen (WSD1500HFragment). */
@RunWith(RobolectricTestRunner::class)
class Wsd1500hScreenTest {
    @Before fun setUp() {
        AppDriver.prepare()
        ShadowToneGenerator.reset()
    }

    private val device get() = AppDriver.smoker
    private fun summary(activity: MainActivity) = AppDriver.labelled(activity)
    private fun windowTexts(activity: MainActivity) = shownTexts(activity.window.decorView)
    /**
     * The device entity at primeDeviceNo, which holds the chart buffers the plot test reads.
     */
    private fun entity(activity: MainActivity) = activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo]

    @Test
    fun tappingTheSmokerRowOpensItsSummaryWhichFollowsTheDevice() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addDevices(activity)
            // the list learns the type (0xFF), then the readings (0x01); only then is the row a type-7 one
            assertTrue(pumpUntil(30_000) { AppDriver.pullToRefresh(activity); AppDriver.deviceRows(activity).any { "Smkr: 225℉" in it } })
            // The smoker's row is found by MAC, so the test does not depend on where it sits in
            // the list.
            AppDriver.tapDevice(activity, activity.mViewModel.deviceArrayList.indexOfFirst { it.deviceInfo.mac == device.mac })
            assertTrue(currentFragment(activity) is WSD1500HFragment)
            assertEquals("Smokin-It", AppDriver.toolbarTitle(activity))
            val shown = summary(activity)
            assertEquals(listOf("225℉", "160℉", "N.A.", "225℉", "165℉", "40%", "02:15 (hh:mm)", "OFF", "N/A", "On"),
                listOf("Pit", "Food", "Probe 3", "Pit Set", "Food Set", "Output", "Total Run Time", "Program", "Step", "Relay").map { shown[it] })

            // the device changes: the next status poll shows it
            device.status[0] = 231; device.status[15] = 180; device.status[2] = 256; device.status[16] = 0; device.status[12] = 55
            // Only Pit is waited for. The other fields are read from the same summary once it
            // shows 231℉.
            assertTrue(pumpUntil(10_000) { summary(activity)["Pit"] == "231℉" })
            val now = summary(activity)
            assertEquals(listOf("180℉", "55%", "Running", "Step 1 (Food Temp)", "01:30 / N.A.", "Off"),
                listOf("Probe 3", "Output", "Program", "Step", "Step Time", "Relay").map { now[it] })
        }
    }

    @Test
    fun alarmShowsTheSnackbarWithToneAndBothMutesClearItOnTheDevice() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            device.alarm = 1
            // The alarm's snackbar text is looked for in the whole window, and a tone must follow.
            assertTrue(pumpUntil(10_000) { "Pit High Alarm!" in windowTexts(activity) })
            assertTrue(pumpUntil(5_000) { ShadowToneGenerator.getPlayedTones().isNotEmpty() })
            AppDriver.viewsUnder(activity.window.decorView).first { it is Button && it.text == "Mute" }.performClick()
            // The device's alarm must be cleared and the snackbar gone before the check passes.
            assertTrue(pumpUntil(5_000) { device.alarm == 0 && "Pit High Alarm!" !in windowTexts(activity) })

            // a food alarm; the toolbar's Mute: the snackbar goes once the device has answered
            device.alarm = 4
            assertTrue(pumpUntil(15_000) { "Food High Alarm!" in windowTexts(activity) })
            AppDriver.toolbarItem(activity, R.id.menuItem_mute)
            // The toolbar Mute must clear the food alarm on the device and remove its snackbar in
            // the same way as the snackbar's button.
            assertTrue(pumpUntil(5_000) { device.alarm == 0 && "Food High Alarm!" !in windowTexts(activity) })
        }
    }

    @Test
    fun plotFetchesTheChartOnceAndTheRangePopupChangesTheSpan() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            val screen = AppDriver.openSmoker(activity).requireView()
            val bar = screen.findViewById<View>(R.id.SYL2615_SummaryBar)
            ShadowToast.reset()
            AppDriver.networkHeld(activity) { AppDriver.tapAt(bar, 0.75f) }
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.SYL2615_ChartContainer).visibility)
            // A tap at 0.75 of the summary bar shows the chart and hides the labels.
            assertEquals(View.INVISIBLE, screen.findViewById<View>(R.id.SYL2615_LabelContainer).visibility)
            // no points yet: the 15 chart blocks are fetched into the device's buffers
            assertTrue(pumpUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Refreshed!" })
            val e = entity(activity)
            val buffers = listOf(e.graphPoints, e.setPoints, e.graphPoints_v2, e.setPoints_v2, e.outPoint,
                e.lastGraphPoints, e.lastSetPoints, e.lastGraphPoints_v2, e.lastSetPoints_v2, e.lastOutPoint,
                e.last2GraphPoints, e.last2SetPoints, e.last2GraphPoints_v2, e.last2SetPoints_v2, e.last2OutPoint)
            // After the fetch, each of the 15 buffers holds 101 values, and none is -1000, the
            // value the plot filters out below.
            buffers.forEach { assertEquals(101, it.size); assertFalse(-1000 in it) }
            assertEquals(listOf(224, 224, 160, 40), listOf(e.graphPoints, e.setPoints, e.graphPoints_v2, e.outPoint).map { it.last() })
            val plot = screen.findViewById<WSD1500HplotView>(R.id.chartView)
            // The first span draws 121 points. The newest point, 224, is at index 120.
            assertEquals(121, plot.pointSize)
            assertEquals("4 hour", plot.scaleText)
            assertEquals(224, plot.drawPoint1st[120])

            // back to the summary and to the plot again: the points are there, no second fetch
            AppDriver.tapAt(bar, 0.25f)
            assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.SYL2615_LabelContainer).visibility)
            ShadowToast.reset()
            AppDriver.tapAt(bar, 0.75f)
            // No toast when the plot opens again, so no second fetch was made.
            assertEquals(null, ShadowToast.getTextOfLatestToast())

            // the range popup: the second span draws all three periods
            screen.findViewById<View>(R.id.touch_scale).performClick()
            ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(R.id.chart_second, 0)
            // The second span draws 303 points: three periods of 101.
            assertEquals(303, plot.pointSize)
            assertEquals("10 hour", plot.scaleText)
            // Slots without data hold -1000, so the newest real point is found after filtering
            // them out.
            assertEquals(224, plot.drawPoint1st.filter { it != -1000 }.last())
            // the pick outlives the status polls and the next fetch
            pump(6_000)
            AppDriver.toolbarItem(activity, R.id.menuItem_renew)
            pump(3_000)
            // The second span is still in place after 6 s of polls and a renew fetch.
            assertEquals(303, plot.pointSize)
        }
    }

    @Test
    fun outputBarTapSetsTheOutputAndLidTapOnlyAnswersAnOpenLid() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            val screen = AppDriver.openSmoker(activity).requireView()
            AppDriver.tapAt(screen.findViewById(R.id.SYL2615_outPutBar), 0.75f)
            // A tap at 0.75 along the output bar sets status[12] on the device to 75. A later poll
            // shows it as 75%.
            assertTrue(pumpUntil(3_000) { device.status[12] == 75 })
            assertTrue(pumpUntil(10_000) { summary(activity)["Output"] == "75%" })

            // lid state 0: a tap sends nothing; state 1 (open lid): a tap sends the lid frame
            val lid = screen.findViewById<Dev2615openLidView>(R.id.custom_openLid)
            lid.performClick()
            pump(500)
            assertEquals(0, device.status[14])
            device.status[14] = 1
            assertTrue(pumpUntil(10_000) { lid.openLid == 1 })
            lid.performClick()
            // The tap moves the view to state 2 at once, and the device's status[14] follows
            // within 3 s.
            assertEquals(2, lid.openLid)
            assertTrue(pumpUntil(3_000) { device.status[14] == 2 })
        }
    }

    @Test
    fun renewRefetchesAndAnUnansweredFetchEndsInRefreshFailedWithPollingGoingOn() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            device.status[0] = 300
            ShadowToast.reset()
            AppDriver.networkHeld(activity) { AppDriver.toolbarItem(activity, R.id.menuItem_renew) }
            assertTrue(pumpUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Refreshed!" })
            // After the renew fetch, the newest graph point is the 300 set just before it.
            assertEquals(300, entity(activity).graphPoints.last())

            BLNetwork.removeDevice(device.mac)
            AppDriver.networkHeld(activity) { AppDriver.toolbarItem(activity, R.id.menuItem_renew) }
            assertTrue(pumpUntil(5_000) { ShadowToast.getTextOfLatestToast() == "Refresh failed, please try again." })
            // The failed fetch leaves the buffer as it was, still ending in 300.
            assertEquals(300, entity(activity).graphPoints.last())
            // the failed fetch does not stop the status polling
            BLNetwork.addDevice(device.mac)
            device.status[0] = 250
            // Polling brings the new 250 within 15 s of the device coming back.
            assertTrue(pumpUntil(15_000) { summary(activity)["Pit"] == "250℉" })
        }
    }
}
