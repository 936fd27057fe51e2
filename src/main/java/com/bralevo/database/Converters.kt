/*
 * Converts entity fields Room cannot store directly: double arrays and integer lists become JSON
 * text through Gson, and dates become epoch milliseconds.
 */
package com.bralevo.database

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.Date

class Converters {
    @TypeConverter
    fun convertToString(ary: DoubleArray):  String{
        return Gson().toJson(ary)
    }
    @TypeConverter
    fun convertToDoubleArray(string: String): DoubleArray {
        // Reads back what convertToString wrote, e.g. "[10.0,10.0]" becomes a two-element array.
        return Gson().fromJson(string, DoubleArray::class.java)
    }
    /**
     * Dates are stored as epoch milliseconds.
     */
    @TypeConverter
    fun convertToLong(date: Date): Long {
        return date.time
    }
    @TypeConverter
    fun convertToDate(time: Long): Date {
        return Date(time)
    }
    /**
     * Point lists such as graphPoints are stored as JSON text, like DoubleArray.
     */
    @TypeConverter
    fun convertIntListToString(list: ArrayList<Int>): String {
        return Gson().toJson(list)
    }
    @TypeConverter
    fun convertToIntList(string: String): ArrayList<Int> {
        // The TypeToken carries the Int element type to Gson, which would otherwise read untyped
        // numbers as Double.
        return Gson().fromJson(string, object : TypeToken<ArrayList<Int>>() {}.type)
    }
}
