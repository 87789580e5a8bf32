/*
 * Lets Room store list, array, object and Calendar fields as text columns. Each to/from pair turns
 * a value into a JSON string with Gson and parses it back, while Calendar values go through the
 * calToStr and strToCalendar helpers. Every method builds a fresh Gson, so the converters hold no
 * state.
 */
package com.selnonex.piada.data

import androidx.room.TypeConverter
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.selnonex.piada.data.models.ApiImage
import com.selnonex.piada.data.models.ItemAvailability
import com.selnonex.piada.data.models.ItemData
import com.selnonex.piada.data.models.MenuItem
import com.selnonex.piada.data.models.MenuModifierGroup
import com.selnonex.piada.data.models.MetaDataObj
import com.selnonex.piada.data.models.RestaurantCalendar
import com.selnonex.piada.helpers.calToStr
import com.selnonex.piada.helpers.strToCalendar
import java.util.Calendar

class Converters {
    @TypeConverter
    fun fromImages(value: ArrayList<ApiImage>?): String? {
        // Here null maps to SQL NULL, and toImages turns it back to null; an empty list becomes
        // the text "[]".
        if (value == null) {
            return null
        }

        val gson = Gson()

        return gson.toJson(value, object : TypeToken<List<ApiImage>>() {}.type)
    }

    @TypeConverter
    fun toImages(value: String?): ArrayList<ApiImage>? {
        if (value != null) {
            // The anonymous TypeToken subclass keeps the ApiImage element type past erasure, so
            // Gson builds ApiImage objects instead of generic maps; the other converters rely on
            // the same trick.
            return Gson().fromJson<ArrayList<ApiImage>>(
                value,
                object : TypeToken<List<ApiImage>>() {}.type
            )
        } else {
            return null
        }
    }

    @TypeConverter
    fun fromProducts(value: Array<MenuItem>?): String {
        val gson = Gson()
        // A null array is written as the four-character text "null" rather than SQL NULL, and
        // toProducts parses that text back to null; the other nullable Gson-based from methods
        // here behave the same.
        val json = gson.toJson(value, object : TypeToken<Array<MenuItem>?>() {}.type)

        return json
    }

    @TypeConverter
    fun toProducts(value: String): Array<MenuItem> {
        val gson = Gson()
        return gson.fromJson(value, object : TypeToken<Array<MenuItem>?>() {}.type)
    }

    @TypeConverter
    fun fromOptiongroups(value: List<MenuModifierGroup>?): String {
        val gson = Gson()
        val json = gson.toJson(value, object : TypeToken<List<MenuModifierGroup>>() {}.type)

        return json
    }

    @TypeConverter
    fun toOptiongroups(value: String): List<MenuModifierGroup>? {
        val gson = Gson()
        return gson.fromJson(value, object : TypeToken<List<MenuModifierGroup>>() {}.type)
    }

    @TypeConverter
    fun fromItemDate(value: ArrayList<ItemData>?): String {
        val gson = Gson()
        val json = gson.toJson(value, object : TypeToken<ArrayList<ItemData>>() {}.type)

        return json
    }

    @TypeConverter
    fun toItemDate(value: String): ArrayList<ItemData>? {
        val gson = Gson()
        return gson.fromJson(value, object : TypeToken<ArrayList<ItemData>>() {}.type)
    }

    @TypeConverter
    fun toCalDate(value: String): Calendar? {
        // The text format belongs to the helpers, so toCalDate and fromCalDate must keep using the
        // same pair or stored dates will no longer parse.
        return strToCalendar(value)
    }

    @TypeConverter
    fun fromCalDate(value: Calendar): String? {
        return calToStr(value)
    }

    @TypeConverter
    fun fromCalendar(value: List<RestaurantCalendar>): String {
        val gson = Gson()
        val json = gson.toJson(value, object : TypeToken<List<RestaurantCalendar>>() {}.type)

        return json
    }

    @TypeConverter
    fun toCalenda(value: String): List<RestaurantCalendar> {
        val gson = Gson()
        return gson.fromJson(value, object : TypeToken<List<RestaurantCalendar>>() {}.type)
    }


    @TypeConverter
    fun fromMetadata(value: Array<MetaDataObj>?): String {
        val gson = Gson()
        val json = gson.toJson(value, object : TypeToken<Array<MetaDataObj>>() {}.type)

        return json
    }

    @TypeConverter
    fun toMetadata(value: String): Array<MetaDataObj>? {
        val gson = Gson()
        return gson.fromJson(value, object : TypeToken<Array<MetaDataObj>>() {}.type)
    }

    @TypeConverter
    fun toItemAvailability(value: String): ItemAvailability? {
        // ItemAvailability is stored as one JSON object, not a list; stored text "null" comes back
        // as null.
        return Gson().fromJson(value, object : TypeToken<ItemAvailability?>() {}.type)
    }

    @TypeConverter
    fun fromItemAvailability(value: ItemAvailability?): String {
        val gson = Gson()
        val json = gson.toJson(value, object : TypeToken<ItemAvailability?>() {}.type)

        return json
    }
}
