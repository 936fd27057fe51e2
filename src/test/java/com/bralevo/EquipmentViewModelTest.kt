/*
 * Feeds EquipmentViewModel's parsers hand-built replies, each framed by 0xBB and a command byte at
 * the front and 0x44 0x44 at the end, and checks the numbers that come out. Nothing is sent; the
 * tests cover settings words, compressed chart blocks and the status reply.
 */
package com.bralevo

import com.bralevo.viewmodel.EquipmentViewModel
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The parsers every screen reads replies through (frame layout: stubs/blnetwork/BLNetwork.kt). */
@RunWith(RobolectricTestRunner::class)
class EquipmentViewModelTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own view model and an empty
     * deviceArrayList.
     */
    private val vm = EquipmentViewModel(RuntimeEnvironment.getApplication())

    @Test
    fun settingsWordsAreSignedAndTheInverseOfWhatAWriteSends() {
        // SettingsDetailFragment sends -5 as 65531: high byte 255, low byte 251
        val reply = arrayListOf(0xBB, 0x13, 0, 0, 255, 251, 1, 44, 0x44, 0x44)
        // Word n is bytes 2n+2 and 2n+3: for n = 1 that is 255 and 251, so 255 × 256 + 251 =
        // 65531, which as signed 16-bit is 65531 − 65536 = −5.
        assertEquals(-5.0, vm.assemblyData(reply, 1), 0.0)
        // Word 2 is bytes 1 and 44: 256 + 44 = 300.
        assertEquals(300.0, vm.assemblyData(reply, 2), 0.0)
    }

    @Test
    fun chartBlocksUncompressWithMissingSamples() {
        val block = arrayListOf(0xBB, 0x04) + (0..100).map { if (it == 3) 0xFF else it } + listOf(0, 0, 1, 2, 0x44, 0x44)
        val points = vm.setChartArray100Uncompress(ArrayList(block))
        assertEquals(101, points.size)
        // Each byte is doubled, so 0, 2, 4 come out, 0xFF becomes -1000 instead of 510, and the
        // last byte, 100, becomes 200.
        assertEquals(listOf(0, 2, 4, -1000, 8), points.take(5))
        assertEquals(200, points[100])

        // 200 ten-bit points: 1023 (0x3FF) is a missing sample; bytes 254 and 255 hold the time
        val bits = StringBuilder()
        (0 until 200).forEach { bits.append(Integer.toBinaryString(0x400 or (if (it == 1) 0x3FF else it * 5)).substring(1)) }
        // 200 × 10 = 2000 bits fill bytes 0 to 249; the remaining bytes start at 0.
        val payload = IntArray(256) { i -> if (i < 250) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2) else 0 }
        payload[254] = 1; payload[255] = 44
        val export = vm.setChartArray200Compress(ArrayList(listOf(0xBB, 54) + payload.toList() + listOf(0x44, 0x44)))
        // Sample i is i × 5, except sample 1, whose 0x3FF reads back as -1000; sample 199 is 995.
        assertEquals(listOf(0, -1000, 10, 15), export.take(4))
        assertEquals(995, export[199])
        // The time bytes are kept in aryRecover: 1 × 256 + 44 = 300.
        assertEquals(300, vm.aryRecover[254] * 256 + vm.aryRecover[255])
    }

    @Test
    fun statusFillsTheDeviceAndTimesShowAsHoursAndMinutes() {
        vm.deviceArrayList.add(com.bralevo.database.DeviceEntity(com.bralevo.database.DeviceInfo(0, "m", null)))
        val words = listOf(225, -40, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 30000, 0, 2, 3, 12, 1234)
        // Each word goes high byte first; -40 becomes 0xFF, 0xD8 and must come back negative.
        val reply = arrayListOf(0xBB, 0x01) + words.flatMap { listOf((it shr 8) and 0xFF, it and 0xFF) } + listOf(0x44, 0x44)
        vm.parseThumbnailFromValidDataList(0, ArrayList(reply))
        val info = vm.deviceArrayList[0].deviceInfo
        assertEquals(listOf(225.0, -40.0), info.parameters.take(2))
        assertEquals(30000.0, info.parameters[15], 0.0)
        assertEquals(3, info.alarm)
        // The word 12 reads as version 1.2, in tenths.
        assertEquals(1.2, info.deviceVersion, 1e-9)
        assertEquals(1234.0, info.devicePassword, 0.0)
        // 135 minutes is 2 hours 15, each part padded to two digits.
        assertEquals("02:15", vm.changeToTimeFormat(135))
    }
}
