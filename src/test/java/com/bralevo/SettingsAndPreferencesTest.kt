/*
 * Opens the type-7 device screen through AppDriver, moves into its settings and preferences menus,
 * and checks what they read from and write to AppDriver.smoker. What the screen shows is read
 * through AppDriver.labelled, a map from label to shown text. It is polled with pumpUntil because
 * device answers arrive on later looper turns. Writes are checked on the device's settings map,
 * password and lock. Unanswered requests are made by removing the device's MAC from BLNetwork and
 * adding it back. A detail screen opens from a list row, and its save or back returns to the list,
 * which reads from the device again. Several assertions rely on that order.
 */
package com.bralevo

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import blnetwork.BLNetwork
import com.bralevo.AppDriver.currentFragment
import com.bralevo.AppDriver.pump
import com.bralevo.AppDriver.pumpUntil
import com.bralevo.deviceWSD1500H.WSD1500HFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The settings list, the settings detail and the preferences of the type-7 device. */
@RunWith(RobolectricTestRunner::class)
class SettingsAndPreferencesTest {
    @Before fun setUp() = AppDriver.prepare()

    /**
     * A getter, so each use reads AppDriver.smoker as it stands after the current test's prepare.
     */
    private val device get() = AppDriver.smoker
    /**
     * The deviceInfo of the device at the view model's primeDeviceNo.
     */
    private fun info(activity: MainActivity) = activity.mViewModel.deviceArrayList[activity.mViewModel.primeDeviceNo].deviceInfo
    private fun settings(activity: MainActivity) = AppDriver.labelled(activity)
    /**
     * Back is followed by a 300 ms pump, so the previous screen is in place before the next
     * assertion.
     */
    private fun back(activity: MainActivity) { activity.onBackPressedDispatcher.onBackPressed(); pump(300) }
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Reads a text view of the latest dialog by id. A missing view fails the test with a
     * null-pointer error.
     */
    private fun dialogText(id: Int) = latestDialog().findViewById<TextView>(id)!!.text.toString()
    /**
     * Pumps for up to ms milliseconds, 5 s by default, until the latest toast equals text exactly.
     * Any other toast, or none at all, keeps it waiting, and it returns false on timeout.
     */
    private fun toastAfter(ms: Long = 5_000, text: String) = pumpUntil(ms) { ShadowToast.getTextOfLatestToast() == text }

    /** The type-7 screen's settings menu [item], its list read from the device. */
    private fun openSettings(activity: MainActivity, item: Int, row: String, value: String) {
        AppDriver.toolbarItem(activity, item)
        assertTrue(currentFragment(activity) is SettingsFragment)
        // The rows fill only once the device's answer has been shown, so the row is polled rather
        // than checked once.
        assertTrue(pumpUntil(5_000) { settings(activity)[row] == value })
    }

    private fun preferenceRow(activity: MainActivity, position: Int): View {
        val list = currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.preferences_recyclerView)
        // A measure and a layout 8000 px tall make the RecyclerView create holders for the
        // positions the tests use, up to 12. Without a layout, findViewHolderForAdapterPosition
        // has no holder to return.
        list.measure(0, 0); list.layout(0, 0, 1080, 8000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun preferenceSwitch(activity: MainActivity, position: Int) = preferenceRow(activity, position).findViewById<Switch>(R.id.switchButton)

    @Test
    fun cookingProfileListsTheStepsWithTheValuesTheDeviceHolds() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            AppDriver.toolbarItem(activity, R.id.menuItem_cooking_profile)
            assertTrue(currentFragment(activity) is SettingsFragment)
            assertEquals("Cooking Profile", AppDriver.toolbarTitle(activity))
            // the 0x13 read fills the rows: step 1 smoker 225, its food temp 165, step 2 smoker 250
            assertTrue(pumpUntil(5_000) { settings(activity)["Step 1 SmkrTemp"] == "225℉" })
            val shown = AppDriver.shownTexts(currentFragment(activity).requireView())
            // Exactly six step headings must be shown, numbered 1 to 6.
            assertEquals((1..6).map { "Step $it" }, shown.filter { it.matches(Regex("Step \\d")) })
            assertEquals(listOf("165℉", "250℉", "Food Temp.", "00:00"),
                listOf("Step 1 Food Temp", "Step 2 SmkrTemp", "Step 2 Ending Criterion", "Step 2 Timer").map { settings(activity)[it] })
        }
    }

    @Test
    fun settingsReadRetriesThenStopsAndAfterASuccessAFailureToastsAtOnce() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            // never answered: five quick retries and four 2-s ones, then no more
            BLNetwork.removeDevice(device.mac)
            AppDriver.toolbarItem(activity, R.id.menuItem_control_setting)
            // Ten seconds outlast every retry. Adding the device back afterwards must therefore
            // bring no read, and the row still shows the 0℉ it started with.
            pump(10_000)
            BLNetwork.addDevice(device.mac)
            pump(3_000)
            assertEquals("0℉", settings(activity)["Smkr Hi Alarm"])
            back(activity)

            // answered late: a 2-s retry reads it
            BLNetwork.removeDevice(device.mac)
            AppDriver.toolbarItem(activity, R.id.menuItem_control_setting)
            // The device returns after 500 ms, inside the retry window. One of the 2-s retries
            // then reads 150℉ within the 4-s wait.
            pump(500)
            BLNetwork.addDevice(device.mac)
            assertTrue(pumpUntil(4_000) { settings(activity)["Smkr Hi Alarm"] == "150℉" })

            // after a good read, an unanswered one (back from a detail) toasts at once
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Smkr Hi Alarm")
            BLNetwork.removeDevice(device.mac)
            // Toasts are reset so that only a toast raised by the following back step can match.
            ShadowToast.reset()
            back(activity)
            assertTrue(currentFragment(activity) is SettingsFragment)
            // Two seconds is too short for the retry cycle seen above, so the failure toast must
            // come without those retries.
            assertTrue(toastAfter(2_000, "Connection failed, please try again!"))
        }
    }

    @Test
    fun editingAParameterWritesItAndTheListShowsTheNewValue() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            openSettings(activity, R.id.menuItem_control_setting, "Smkr Hi Alarm", "150℉")
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Smkr Hi Alarm")
            assertTrue(currentFragment(activity) is SettingsDetailFragment)
            assertEquals("Smkr Hi Alarm", AppDriver.toolbarTitle(activity))
            // saveSetting enters 300 and saves from the detail screen. On success the app toasts
            // Succeed! and returns to the list.
            AppDriver.saveSetting(activity, "300")
            assertTrue(toastAfter(text = "Succeed!"))
            pump(300)
            // The written value is in the device's settings under "26". The list, read again, must
            // then show it as 300℉.
            assertEquals(300, device.settings["26"])
            assertTrue(currentFragment(activity) is SettingsFragment)
            assertTrue(pumpUntil(5_000) { settings(activity)["Smkr Hi Alarm"] == "300℉" })
        }
    }

    @Test
    fun writeIsRangeCheckedAndEachReplyIsToldApart() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            openSettings(activity, R.id.menuItem_control_setting, "Smkr Hi Alarm", "150℉")
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Smkr Hi Alarm")
            // outside the item's range: nothing is sent
            AppDriver.saveSetting(activity, "800")
            // The 0.0 to 750.0 range is checked by the app, so 800 is refused before any write.
            assertEquals("Sorry, the valid range is from 0.0 to 750.0", ShadowToast.getTextOfLatestToast())
            // Narrowing the device's own limit to 0..500 lets 600 pass the app's check. The device
            // then answers Out of range!.
            device.limits["26"] = intArrayOf(0, 500)
            AppDriver.saveSetting(activity, "600")
            assertTrue(toastAfter(text = "Out of range!"))
            // A device password that no longer matches makes the device answer Incorrect
            // password!. Setting it back to 1234 restores the match for the next step.
            device.password = 4321
            AppDriver.saveSetting(activity, "300")
            assertTrue(toastAfter(text = "Incorrect password!"))
            device.password = 1234
            BLNetwork.removeDevice(device.mac)
            // With the device removed, the write goes unanswered and the app toasts Failed!. None
            // of the three refused writes changed the stored 150, and the screen stays on the
            // detail.
            AppDriver.saveSetting(activity, "300")
            assertTrue(toastAfter(text = "Failed!"))
            assertEquals(150, device.settings["26"])
            assertTrue(currentFragment(activity) is SettingsDetailFragment)

            // a negative value goes out as a 16-bit two's complement word
            BLNetwork.addDevice(device.mac)
            // The two backs leave the detail and then the list, returning to the device screen
            // whose menu opens the cooking profile.
            back(activity); back(activity)
            openSettings(activity, R.id.menuItem_cooking_profile, "Step 1 SmkrTemp", "225℉")
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Step 1 SmkrTemp")
            AppDriver.saveSetting(activity, "-5")
            assertTrue(toastAfter(text = "Succeed!"))
            // In 16 bits, -5 is 65531 (0xFFFB). The device's stored value for "1" must read -5.
            assertEquals(-5, device.settings["1"])
        }
    }

    @Test
    fun factoryResetAsksFirstCancelSendsNothingResetSendsIt() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            openSettings(activity, R.id.menuItem_system_config, "Smkr Probe Offset", "0℉")
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Factory Reset")
            // option rows for value 0 and value 1 ("Reset"); 1 asks before it is sent
            AppDriver.rows(activity, R.id.settings_detail_recyclerView)[2].performClick()
            // Saving the Reset choice raises a confirmation that names the device's alias, instead
            // of writing at once.
            AppDriver.toolbarItem(activity, R.id.checkImage)
            assertEquals("Are you sure you want to restore the ${info(activity).alias} to its factory settings?",
                dialogText(android.R.id.message))
            // Cancel must send nothing: after a one-second pump the device still has no "53"
            // entry.
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
            pump(1_000)
            assertNull(device.settings["53"])
            AppDriver.toolbarItem(activity, R.id.checkImage)
            // Saving again asks again. Confirming writes 1 and toasts Succeed!.
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(toastAfter(text = "Succeed!"))
            assertEquals(1, device.settings["53"])
        }
    }

    /** System Config with the device's Temp Unit setting at ℉, as its status reports. */
    private fun openSystemConfig(activity: MainActivity) {
        AppDriver.openSmoker(activity)
        openSettings(activity, R.id.menuItem_system_config, "℃ or ℉", "℉")
    }

    @Test
    fun tempUnitChangesTheShownUnit() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            openSystemConfig(activity)
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Temp Unit")
            // Choosing ℃ and saving writes 0 to the device's "30" entry.
            AppDriver.tapRow(activity, R.id.settings_detail_recyclerView, "℃")
            AppDriver.toolbarItem(activity, R.id.checkImage)
            assertTrue(toastAfter(text = "Succeed!"))
            assertEquals(0, device.settings["30"])
            pump(300)
            // back on the device screen before its next poll
            activity.onBackPressedDispatcher.onBackPressed()
            pump(50)
            assertTrue(currentFragment(activity) is WSD1500HFragment)
            // Only 50 ms after returning, Pit shows the same 225 with the ℃ unit. The unit change
            // shows on the screen before any new status value changes the number.
            assertEquals("225℃", settings(activity)["Pit"])
        }
    }

    @Test
    fun passwordItemChangesTheStoredPassword() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            openSystemConfig(activity)
            AppDriver.tapRow(activity, R.id.settings_recyclerView, "Password")
            AppDriver.saveSetting(activity, "321")
            assertTrue(toastAfter(text = "Succeed!"))
            // The Password item changes the device's password itself, not an entry in its settings
            // map.
            assertEquals(321, device.password)
            // the device's status carries its password: the next poll keeps the new one
            activity.onBackPressedDispatcher.onBackPressed()
            // The app's copy changes only when a status poll brings it, so up to 15 s is allowed.
            // It is held as the double 321.0.
            assertTrue(pumpUntil(15_000) { info(activity).devicePassword == 321.0 })
        }
    }

    @Test
    fun preferencesEditTheAliasLockTheDeviceOpenTheManualAndDelete() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
            assertTrue(currentFragment(activity) is PreferencesFragment)
            val alias = info(activity).alias!!
            assertEquals(listOf(alias, "v1.2"), listOf("Device Alias", "Version").map { settings(activity)[it] })

            // Position 1 is the alias row. Tapping it opens PreferencesDetailFragment with an
            // editable field.
            preferenceRow(activity, 1).performClick()
            pump(300)
            assertTrue(currentFragment(activity) is PreferencesDetailFragment)
            // The alias is in the first detail row that has an EditText. Changing it and saving
            // returns to the preferences screen, which shows Backyard.
            val field = AppDriver.rows(activity, R.id.settings_detail_recyclerView).firstNotNullOf { it.findViewById<EditText>(R.id.itemTextView) }
            assertEquals(alias, field.text.toString())
            field.setText("Backyard")
            AppDriver.toolbarItem(activity, R.id.checkImage)
            assertTrue(currentFragment(activity) is PreferencesFragment)
            assertEquals("Backyard", settings(activity)["Device Alias"])

            // lock: the 0x20 write, then the network's device update
            preferenceSwitch(activity, 4).performClick()
            // Both the device's lock and its "47" entry must change before the app's own lock
            // value is checked.
            assertTrue(pumpUntil(5_000) { device.lock == 1 && device.settings["47"] == 1 })
            assertEquals(1, info(activity).lock)

            // Position 10 opens the manual as an ACTION_VIEW intent with an http address.
            preferenceRow(activity, 10).performClick()
            val manual = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, manual.action)
            assertEquals("http", manual.data!!.scheme)

            // a row that showed Device Alias and then Manual, bound again to Version, is only Version
            val version = AppDriver.shownTexts(preferenceRow(activity, 2))
            val list = currentFragment(activity).requireView().findViewById<RecyclerView>(R.id.preferences_recyclerView)
            // A fresh holder of view type 1 is bound to positions 1 and 10 before 2. Text or a
            // click action left over from the alias or manual binding would then show in its texts
            // or in the click below.
            val holder = list.adapter!!.createViewHolder(list, 1)
            listOf(1, 10, 2).forEach { list.adapter!!.bindViewHolder(holder, it) }
            assertEquals(version, AppDriver.shownTexts(holder.itemView))
            holder.itemView.performClick()
            // A click on the rebound Version row must start no activity.
            assertNull(shadowOf(activity).nextStartedActivity)

            val mac = device.mac
            // Position 12 has the delete button. Confirming removes the device, leaving 5 devices,
            // returns to MainFragment, and drops the Backyard row from the list.
            preferenceRow(activity, 12).findViewById<Button>(R.id.deleteButton).performClick()
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            pump(1_000)
            assertTrue(currentFragment(activity) is MainFragment)
            assertEquals(5, activity.mViewModel.deviceArrayList.size)
            assertFalse(activity.mViewModel.deviceArrayList.any { it.deviceInfo.mac == mac })
            assertFalse(AppDriver.deviceRows(activity).any { "Backyard" in it })
        }
    }

    @Test
    fun lockIsSetBackWithFailedWhenTheUpdateOrTheWriteGoesUnanswered() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
            // the write answered, then the device gone before the update
            AppDriver.networkHeld(activity) {
                preferenceSwitch(activity, 4).performClick()
                activity.mViewModel.deleteSelectedDeviceFromNetwork()
            }
            // Only the write was answered, and the failed update undoes the lock. The switch
            // unchecks and both the app's and the device's lock return to 0, while the written
            // "47" entry stays 1.
            assertTrue(toastAfter(text = "Failed!"))
            assertEquals(1, device.settings["47"])
            assertFalse(preferenceSwitch(activity, 4).isChecked)
            assertEquals(0, info(activity).lock)
            assertEquals(0, device.lock)

            // the write itself unanswered
            ShadowToast.reset()
            preferenceSwitch(activity, 4).performClick()
            assertTrue(toastAfter(text = "Failed!"))
            assertFalse(preferenceSwitch(activity, 4).isChecked)
        }
    }

    @Test
    fun passwordRequiredGuardsTheSettingsMenusAndTurningItOffAsksThePassword() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
            // Position 6 is the password-required switch. Turning it on sets customA to 1 without
            // asking for a password.
            preferenceSwitch(activity, 6).performClick()
            assertEquals(1, info(activity).customA)
            back(activity)

            AppDriver.toolbarItem(activity, R.id.menuItem_system_config)
            // With the guard on, each settings menu asks for the password first. A wrong one shows
            // an Error dialog and stays on the device screen, while 1234 opens the menu.
            AppDriver.enterPassword("999")
            assertEquals("Error", dialogText(androidx.appcompat.R.id.alertTitle))
            assertTrue(currentFragment(activity) is WSD1500HFragment)
            AppDriver.toolbarItem(activity, R.id.menuItem_control_setting)
            AppDriver.enterPassword("1234")
            assertTrue(currentFragment(activity) is SettingsFragment)
            assertEquals("Control Setting", AppDriver.toolbarTitle(activity))
            back(activity)

            AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
            val required = preferenceSwitch(activity, 6)
            assertTrue(required.isChecked)
            // Turning the guard off also asks. The wrong password leaves it on; 1234 sets customA
            // to 0 and unchecks the switch.
            required.performClick()
            AppDriver.enterPassword("999")
            assertTrue(required.isChecked)
            assertEquals(1, info(activity).customA)
            required.performClick()
            AppDriver.enterPassword("1234")
            assertEquals(0, info(activity).customA)
            assertFalse(required.isChecked)
        }
    }

    @Test
    fun exportNeedsStorageThenWritesTheCsvAndSharesIt() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.openSmoker(activity)
            AppDriver.toolbarItem(activity, R.id.menuItem_preferences)
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED)
            // With storage removed, the export returns no intent and shows the memory-card toast.
            // Its dialog is left closed.
            assertNull(AppDriver.exportFromPreferences(activity))
            assertEquals("Please insert a memory card and try again.", ShadowToast.getTextOfLatestToast())
            assertFalse(ShadowDialog.getLatestDialog().isShowing)

            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
            val chooser = AppDriver.exportFromPreferences(activity)!!
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val uri = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                .getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals("com.smokinit.provider", uri.authority)
            // The shared URI's last path segment names the CSV file in the app's external files
            // directory.
            val file = File(activity.getExternalFilesDir(null), uri.lastPathSegment!!)
            assertTrue(file.name, file.name.startsWith("Smoker Controller-${info(activity).alias}-"))
            val csv = file.readLines()
            assertEquals("Time,Smkr,SV1,FOOD,Pb3,OUT", csv[0])
            // One header line plus 303 rows: three periods of 101 points, the buffer size the plot
            // test checks.
            assertEquals(1 + 303, csv.size)
            // newest first: pit, set value, food, second set value, output
            assertEquals(listOf("224", "224", "160", "164", "40"), csv[1].split(",").drop(1))
            // The dialog shown during the export is closed once the share intent is built.
            assertFalse(ShadowDialog.getLatestDialog().isShowing)
        }
    }
}
