/*
 * Writes the collected chart data to a CSV file in the app's external files directory and offers
 * it through a share chooser. The file name joins the app name, the primary device's alias with
 * "/" turned into "_", and a yyyyMMddHHmm timestamp. Rows come from the first five entries of
 * chartLists, whose sorted fields SortChartListsLambda must already have filled. If storage is not
 * mounted, only a toast is shown.
 */
package com.bralevo.deviceWSD1500H

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bralevo.MainActivity
import com.bralevo.R
import com.bralevo.deviceDev2615.exportFailed
import com.bralevo.viewmodel.EquipmentViewModel

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class GenerateCsvLambda(
    private val parent: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>
) : Function0<Unit> {
    override fun invoke() {
        val current = System.currentTimeMillis()
        val sdf = SimpleDateFormat("yyyyMMddHHmm", Locale.US)
        val date = Date(current)
        val alias: String? =
            parent.fragment.mViewModel.deviceArrayList[parent.fragment.mViewModel.primeDeviceNo].deviceInfo.alias
        // A null alias becomes the text "null" in the concatenated name.
        val tempString = alias?.replace("/", "_")
        var fileName: String =
            parent.fragment.getString(R.string.app_name) + "-" + tempString + "-" + sdf.format(date)
        Log.i("CSV_result", "fileName = $fileName")
        if (StorageMountedCheck.invoke()) {
            var file =
                File(parent.fragment.activity?.getExternalFilesDir(null), "$fileName.csv")
            var bw: BufferedWriter? = null
            try {
                var i = 0
                // Each clash appends a further suffix to the already-suffixed name, so a second
                // clash gives name(1)(2), not name(2).
                while (file.exists()) {
                    i++
                    fileName = "$fileName($i)"
                    file =
                        File(parent.fragment.activity?.getExternalFilesDir(null), "$fileName.csv")
                }
                val fw = FileWriter(file)
                bw = BufferedWriter(fw)
                val data = "Time,Smkr,SV1,FOOD,Pb3,OUT"
                bw.write(data)
                // The row count comes from list 0's sortedList. Each row reads list 0's timestamp,
                // then index i of lists 0 to 4 as the Smkr to OUT columns, writing a NO_SAMPLE
                // value as N.A. A shorter list or timestamp list throws IndexOutOfBoundsException,
                // which is caught below.
                for (i in chartLists[0].sortedList.indices) {
                    bw.newLine()
                    bw.write(
                        chartLists[0].sortedTimelist[i] + "," +
                                (if (chartLists[0].sortedList[i] == EquipmentViewModel.NO_SAMPLE) "N.A." else chartLists[0].sortedList[i].toString()) + "," +
                                (if (chartLists[1].sortedList[i] == EquipmentViewModel.NO_SAMPLE) "N.A." else chartLists[1].sortedList[i].toString()) + "," +
                                (if (chartLists[2].sortedList[i] == EquipmentViewModel.NO_SAMPLE) "N.A." else chartLists[2].sortedList[i].toString()) + "," +
                                (if (chartLists[3].sortedList[i] == EquipmentViewModel.NO_SAMPLE) "N.A." else chartLists[3].sortedList[i].toString()) + "," +
                                (if (chartLists[4].sortedList[i] == EquipmentViewModel.NO_SAMPLE) "N.A." else chartLists[4].sortedList[i].toString())
                    )
                }
                bw.flush()
                bw.close()
                Log.i("CSV_result", "Done")
                val shareIntent = Intent(Intent.ACTION_SEND)

                // Below Android N the file URI is attached directly. From N on, the file is shared
                // through FileProvider, whose authority here must match a provider declared by the
                // app, and the file must lie in a path that provider exposes.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
                else
                    shareIntent.putExtra(
                        Intent.EXTRA_STREAM,
                        FileProvider.getUriForFile(
                            parent.fragment.activity as MainActivity,
                            "com.smokinit.provider",
                            file
                        )
                    )
                shareIntent.type = "application/csv"
                parent.fragment.startActivity(
                    Intent.createChooser(
                        shareIntent,
                        "Choose a method"
                    )
                )
            } catch (e: IOException) {
                e.printStackTrace()
                // Any I/O or index failure prints the trace and hands the target file to
                // exportFailed.
                exportFailed(parent.fragment.activity, file)
            } catch (e: IndexOutOfBoundsException) {
                e.printStackTrace()
                exportFailed(parent.fragment.activity, file)
            } finally {
                // Closing again is harmless after the normal path, since closing a closed Writer
                // has no effect; it ensures the writer is closed when writing fails.
                bw?.close()
            }
        } else {
            // The toast is posted to the UI thread; it is skipped when the fragment has no
            // activity.
            parent.fragment.activity?.runOnUiThread {
                Toast.makeText(parent.fragment.activity, "Please insert a memory card and try again.", Toast.LENGTH_SHORT).show()
            }
        }
    }
}
