/*
 * Drives MainActivity through AppDriver against the BLNetwork device network and checks the device
 * list end to end: adding devices, the polling that fills each row, and deleting a row by long
 * press. Tests change devices through BLNetwork.state.devices and read the result from
 * mViewModel.deviceArrayList or from the row texts AppDriver.deviceRows returns. Each launch sits
 * in a use block, so its activity is closed at the end of that block; the second test calls
 * prepare again between launches to change the permission or the Wi-Fi frequency.
 */
package com.bralevo

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import blnetwork.BLNetwork
import com.bralevo.Enum.FragmentList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo

/** The device list, Add device and deleting a device. */
@RunWith(RobolectricTestRunner::class)
class DeviceListTest {
    /**
     * Runs before every test with AppDriver's default arguments; a test that needs a denied
     * permission or another frequency calls prepare again before its next launch.
     */
    @Before fun setUp() = AppDriver.prepare()

    @Test
    fun listPollsEachDeviceAndShowsItOnlineWithItsReadings() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            // with no device yet a pull to refresh ends too
            assertTrue(AppDriver.pullToRefresh(activity))
            // Joins the waiting devices with the default password; until then the list has no rows
            // to poll.
            AppDriver.addDevices(activity)
            // the first pass asks each new device its type (0xFF), the next ones its status (0x01)
            assertTrue(AppDriver.pumpUntil(60_000) {
                // The long limit covers both passes: the type-7 row shows its alias, both
                // temperatures and the online icon only after a type reply and then a status reply
                // have arrived.
                AppDriver.deviceRows(activity).any { it.containsAll(listOf("Smokin-It", "Smkr: 225℉", "Food: 160℉", "[image_online]")) }
            })
            assertTrue(AppDriver.deviceRows(activity).any { "TD120-W" in it && "[image_online]" in it })
            // a row that showed the type-7 device, bound again to another one, shows only that one
            val list = AppDriver.currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
            val devices = activity.mViewModel.deviceArrayList
            // One holder of view type 0 is bound twice by hand, so the second bind reuses the
            // views the first one filled.
            val holder = list.adapter!!.createViewHolder(list, 0)
            list.adapter!!.bindViewHolder(holder, devices.indexOfFirst { it.deviceInfo.deviceType == 7 })
            list.adapter!!.bindViewHolder(holder, devices.indexOfFirst { it.deviceInfo.deviceType == 2 })
            // Only the default image, the alias and the online icon may remain; a reading left
            // over from the type-7 bind would add texts to this list.
            assertEquals(listOf("[image_device_default]", "SYL-2615", "[image_online]"), AppDriver.shownTexts(holder.itemView))

            // replies that come late, after the poll moved on, still go to the device asked
            devices.forEach { it.deviceInfo.devicePassword = 0.0 }
            // networkHeld keeps replies back while the pull runs, so they arrive after the poll
            // has moved past the device that asked; the pull still has to end.
            AppDriver.networkHeld(activity) { assertTrue(AppDriver.pullToRefresh(activity)) }
            assertTrue(AppDriver.pumpUntil(5_000) {
                // Each entity is matched to its network device by mac, so a reply stored on the
                // wrong entity leaves a different password and the wait times out.
                devices.all { d -> d.deviceInfo.devicePassword == BLNetwork.state.devices.first { it.mac == d.deviceInfo.mac }.password.toDouble() }
            })
            // the type query (0xFF) named each device by its type
            assertEquals(listOf("Smokin-It", "SYL-2615", "TD120-W", "SYL2615_Dev_Demo", "HD220W", "TH220W").sorted(),
                activity.mViewModel.deviceArrayList.map { it.deviceInfo.alias ?: "" }.sorted())

            // an alarm on the device shows as the alarm icon
            BLNetwork.state.devices.first { it.type == 7 }.alarm = 1
            // The next pull carries the alarm into the row, which switches from the online icon to
            // the alarm icon.
            assertTrue(AppDriver.pullToRefresh(activity))
            assertTrue("[image_online_alarm]" in AppDriver.deviceRows(activity).first { "Smokin-It" in it })
        }
    }

    @Test
    fun addDeviceNeedsTheRightPasswordPermissionAndWifi() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            // A wrong password fails the setup and adds nothing; only the start of the message is
            // checked.
            assertTrue(AppDriver.addDevices(activity, "wrong")!!.startsWith("Device setup failed!"))
            assertTrue(activity.mViewModel.deviceArrayList.isEmpty())
            // Back leaves the failed attempt so the next addDevices starts again from the list.
            activity.onBackPressedDispatcher.onBackPressed()
            assertEquals("Add new device succeed!", AppDriver.addDevices(activity))
            // Six devices join and are numbered 0 to 5 in list order.
            assertEquals((0..5).toList(), activity.mViewModel.deviceArrayList.map { it.deviceInfo.no })
            // After a successful add the app is back on the main list without any Back press.
            assertTrue(AppDriver.currentFragment(activity) is MainFragment)
        }
        AppDriver.prepare(grant = false)
        AppDriver.launch().use { c ->
            val activity = c.get()
            // Opens Add device directly and pumps so the fragment transaction has run before its
            // view is read.
            activity.showFragment(FragmentList.ADD_DEVICE)
            AppDriver.pump(300)
            AppDriver.currentFragment(activity).requireView().findViewById<Button>(R.id.addDevice_button).performClick()
            assertEquals("Permission is necessary to add new devices.", ShadowToast.getTextOfLatestToast())
        }
        // 5180 MHz is a 5 GHz channel: the screen shows 5Ghz, and the click warns about 2.4G
        // before the dialog that is cancelled below.
        AppDriver.prepare(frequency = 5180)
        AppDriver.launch().use { c ->
            val activity = c.get()
            activity.showFragment(FragmentList.ADD_DEVICE)
            AppDriver.pump(300)
            val add = AppDriver.currentFragment(activity).requireView()
            assertEquals("5Ghz", add.findViewById<EditText>(R.id.addDevice_frequency).text.toString())
            add.findViewById<Button>(R.id.addDevice_button).performClick()
            assertTrue(ShadowToast.getTextOfLatestToast().contains("2.4G WiFi"))
            // Cancel stops the easy config: nothing joins, and the dialog closes
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            // Three seconds of pumping would let a device join had the config kept running.
            AppDriver.pump(3000)
            assertTrue(BLNetwork.probe().isEmpty())
            // The permission flag is set directly so the next click gets as far as the Wi-Fi
            // check.
            activity.mViewModel.essentialPermissionGranted = true
            (activity.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager).isWifiEnabled = false
            add.findViewById<Button>(R.id.addDevice_button).performClick()
            assertEquals("Connect to Wi-Fi before you add a new device!", ShadowToast.getTextOfLatestToast())
            // on another network, at 2.4 GHz, while the screen was away: it shows that one when back
            val wifi = AppDriver.app.getSystemService(android.content.Context.WIFI_SERVICE) as android.net.wifi.WifiManager
            wifi.isWifiEnabled = true
            // A network named Cabin at 2412 MHz, a 2.4 GHz channel, set while Wi-Fi is on again.
            val other = ShadowWifiInfo.newInstance()
            shadowOf(other).setSSID("Cabin")
            shadowOf(other).setFrequency(2412)
            shadowOf(wifi).setConnectionInfo(other)
            // Pausing and resuming the same activity must refresh the same Add device view with
            // the new SSID and frequency.
            c.pause().resume()
            assertEquals(listOf("Cabin", "2.4Ghz"),
                listOf(R.id.addDevice_SSID_editText, R.id.addDevice_frequency).map { add.findViewById<EditText>(it).text.toString() })
        }
    }

    @Test
    fun longPressDeletesTheDeviceAndRenumbersTheRest() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addDevices(activity)
            val list = AppDriver.currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.main_recyclerView)
            // Measure and layout make the RecyclerView create holders; without them
            // findViewHolderForAdapterPosition(1) returns null.
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            // The second row's mac is kept to prove that exactly that device was removed.
            val second = activity.mViewModel.deviceArrayList[1].deviceInfo.mac
            // A long press on the row's card asks for confirmation, and the positive button
            // deletes.
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<CardView>(R.id.cell_normal_cardView).performLongClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            AppDriver.pump(1500)
            assertEquals(5, activity.mViewModel.deviceArrayList.size)
            assertFalse(activity.mViewModel.deviceArrayList.any { it.deviceInfo.mac == second })
            // Numbers close the gap: the remaining five are 0 to 4, not 0, 2, 3, 4, 5.
            assertEquals((0..4).toList(), activity.mViewModel.deviceArrayList.map { it.deviceInfo.no })
        }
        // A new launch still has five devices, so the deletion outlasts the activity and its view
        // model.
        AppDriver.launch().use { c -> assertEquals(5, c.get().mViewModel.deviceArrayList.size) }
    }
}
