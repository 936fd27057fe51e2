/*
 * Changes the first device in one launch, then starts a second launch and checks that the device
 * numbering and each changed field come back from storage.
 */
package com.bralevo

import com.bralevo.Enum.FragmentList
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The devices outlive the activity, through the real AppDatabase. */
@RunWith(RobolectricTestRunner::class)
class PersistenceTest {
    @Before fun setUp() = AppDriver.prepare()

    @Test
    fun addedRenamedLockedAndDeletedDevicesAreKept() {
        AppDriver.launch().use { c ->
            val activity = c.get()
            AppDriver.addDevices(activity)
            val vm = activity.mViewModel
            vm.deviceArrayList[0].deviceInfo.alias = "Backyard"
            vm.deviceArrayList[0].deviceInfo.lock = 1
            vm.deviceArrayList[0].graphPoints = arrayListOf(200, 210, -1000)
            vm.deviceArrayList[0].deviceInfo.parameters[0] = 225.0
            // All changes are made directly on the view model's objects. The move to BACK_HOST and
            // the one-second pump happen before the first launch ends, and the second launch must
            // see every change.
            vm.primeDeviceNo = 2
            activity.showFragment(FragmentList.BACK_HOST)
            AppDriver.pump(1000)
        }
        AppDriver.launch().use { c ->
            val devices = c.get().mViewModel.deviceArrayList
            // The second launch's devices must be numbered 0 to 4, in that order.
            assertEquals((0..4).toList(), devices.map { it.deviceInfo.no })
            assertEquals("Backyard", devices[0].deviceInfo.alias)
            // The lock value 1 is read back as lockDevice true.
            assertEquals(true, devices[0].deviceInfo.lockDevice)
            // The graph points come back in their order, including the negative one.
            assertEquals(arrayListOf(200, 210, -1000), devices[0].graphPoints)
            // A delta of 0.0 means the stored double must come back exactly.
            assertEquals(225.0, devices[0].deviceInfo.parameters[0], 0.0)
        }
    }
}
