/*
 * Turns the collected export series into a CSV file and hands it to the system share chooser.
 * ExportCsvSaver runs after ExportListSorter has filled sortedList and sortedTimelist. It checks
 * storage, then passes a row writer to shareCsv. shareCsv names, writes and shares the file, and
 * on an I/O or index error it deletes the file through exportFailed.
 */
package com.bralevo.deviceDev2615

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.Log
import android.widget.Toast

import androidx.core.content.FileProvider

import com.bralevo.R
import com.bralevo.viewmodel.EquipmentViewModel

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale

/**
 * Writes the sorted series as a CSV file in the app's external files and offers it through the
 * share chooser.
 */
class ExportCsvSaver(
    private val owner: ConfigurationSettingLambda,
    private val chartLists: ArrayList<ConfigurationChartList>
) : () -> Unit {
    override fun invoke() {
        val fragment = owner.fragment
        // With no activity the fragment is detached, and nothing is written.
        val activity = fragment.activity ?: return
        if (!StorageMountedCheck()) {
            activity.runOnUiThread {
                Toast.makeText(activity, "Please insert a memory card and try again.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        // Rows follow the pit series. If another series or the time list is shorter, the index
        // error is caught in shareCsv and the export fails.
        shareCsv(activity, fragment.mViewModel.deviceArrayList[fragment.mViewModel.primeDeviceNo].deviceInfo.alias, "Time,Pit,SV1,Food,SV2") { csvWriter ->
            for (i in chartLists[0].sortedList.indices) {
                csvWriter.newLine()
                csvWriter.write(chartLists[0].sortedTimelist[i])
                for (series in 0..3) {
                    val value = chartLists[series].sortedList[i]
                    csvWriter.write("," + if (value == EquipmentViewModel.NO_SAMPLE) "N.A." else value.toString())
                }
            }
        }
    }
}

/**
 * Writes [header] and then [writeRows]' lines to a new CSV file in the app's external files, named
 * after the app, the alias and the time, and offers it through the share chooser.
 */
internal fun shareCsv(activity: Activity, alias: String?, header: String, writeRows: (BufferedWriter) -> Unit) {
    val date = SimpleDateFormat("yyyyMMddHHmm", Locale.US).format(Date())
    // Slashes in the alias become underscores so the name stays one path segment; a null alias
    // appears as the text null.
    var fileName = "${activity.getString(R.string.app_name)}-${alias?.replace("/", "_")}-$date"
    var csvFile = File(activity.getExternalFilesDir(null), "$fileName.csv")
    var index = 1
    // The suffixes pile up: if name.csv exists, the next try is name(1).csv, then name(1)(2).csv.
    while (csvFile.exists()) {
        fileName += "($index)"
        csvFile = File(activity.getExternalFilesDir(null), "$fileName.csv")
        index += 1
    }
    var csvWriter: BufferedWriter? = null
    try {
        csvWriter = BufferedWriter(FileWriter(csvFile))
        csvWriter.write(header)
        writeRows(csvWriter)
        csvWriter.flush()
        // Closed before the share intent is built, so the receiving app reads the complete file.
        csvWriter.close()
        Log.i("CSV_result", "Done")

        val intent = Intent(Intent.ACTION_SEND)
        if (Build.VERSION.SDK_INT < 24) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(csvFile))
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(activity, "com.smokinit.provider", csvFile))
        }
        intent.type = "application/csv"
        // The chooser is started on the UI thread, whichever thread ran the write.
        activity.runOnUiThread {
            activity.startActivity(Intent.createChooser(intent, "Choose a method"))
        }
    } catch (e: IOException) {
        e.printStackTrace()
        exportFailed(activity, csvFile)
    } catch (e: IndexOutOfBoundsException) {
        e.printStackTrace()
        exportFailed(activity, csvFile)
    } finally {
        // Closing an already closed BufferedWriter does nothing; this call covers the paths that
        // threw before the close above.
        csvWriter?.close()
    }
}

/** A failed export leaves no partial [csvFile] and tells the user. */
internal fun exportFailed(activity: Activity?, csvFile: File) {
    csvFile.delete()
    activity?.runOnUiThread {
        Toast.makeText(activity, "Export data failed, please try again.", Toast.LENGTH_SHORT).show()
    }
}
