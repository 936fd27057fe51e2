package com.bralevo.database

import androidx.room.TypeConverter
import com.google.gson.Gson

class Converters {
    /**
     * Room stores DoubleArray columns such as stepSetTime as JSON text.
     */
    @TypeConverter
    fun convertToString(ary: DoubleArray):  String{
        return Gson().toJson(ary)
    }
    @TypeConverter
    fun convertToDoubleArray(string: String): DoubleArray {
        return Gson().fromJson(string, DoubleArray::class.java)
    }
}
