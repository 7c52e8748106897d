/*
 * Wraps one SharedPreferences file with typed save and read helpers. The one-argument constructor
 * opens the app_time_manager file, and the two-argument one opens the file named spName. Every
 * writer uses apply(), so later reads see the change at once while the disk write happens in the
 * background. New instances for the same name see the same data, since
 * Context.getSharedPreferences returns one shared object per file name.
 */
package com.application.limits.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 存储工具类
 */

open class SharePreferenceUtil {
    var sharedPref: SharedPreferences
    private val PREFS_NAME = "app_time_manager"

    constructor(context: Context, spName: String) {
        // The file in use is spName, because the next line replaces this assignment.
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        sharedPref = context.getSharedPreferences(spName, Context.MODE_PRIVATE)
    }

    constructor(context: Context) {
        sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Storing a null text removes the key, since SharedPreferences treats a null string value like
     * remove.
     */
    fun save(KEY_NAME: String, text: String?) {
        val editor = sharedPref.edit()
        editor.putString(KEY_NAME, text)
        editor.apply()
    }

    fun save(KEY_NAME: String, value: Int) {
        val editor = sharedPref.edit()
        editor.putInt(KEY_NAME, value)
        editor.apply()
    }

    fun save(KEY_NAME: String, value: Float) {
        val editor = sharedPref.edit()
        editor.putFloat(KEY_NAME, value)
        editor.apply()
    }

    fun save(KEY_NAME: String, status: Boolean) {
        val editor = sharedPref.edit()
        editor.putBoolean(KEY_NAME, status)
        editor.apply()
    }

    /**
     * String.valueOf turns a null from getString into the text "null" instead of returning null.
     */
    fun getValueString(KEY_NAME: String, defaultValue: String): String {
        return java.lang.String.valueOf(sharedPref.getString(KEY_NAME, defaultValue))
    }

    fun getValueInt(KEY_NAME: String, defaultValue: Int): Int {
        return sharedPref.getInt(KEY_NAME, defaultValue)
    }

    fun getValueFloat(KEY_NAME: String, defaultValue: Float): Float {
        return sharedPref.getFloat(KEY_NAME, defaultValue)
    }

    fun getValueBoolean(KEY_NAME: String, defaultValue: Boolean): Boolean {
        return sharedPref.getBoolean(KEY_NAME, defaultValue)
    }

    /**
     * Adds value to the stored set; a value that is already present leaves the set unchanged.
     */
    fun saveSet(KEY_NAME: String, value: String) {
        val editor = sharedPref.edit()
        // copy: the set returned by SharedPreferences must not be modified in place
        val set = HashSet(getStringSet(KEY_NAME))
        set.add(value)
        editor.putStringSet(KEY_NAME, set)
        editor.apply()
    }

    /**
     * A missing key gives a new empty set.
     */
    fun getStringSet(KEY_NAME: String): HashSet<String> {
        return sharedPref.getStringSet(KEY_NAME, HashSet<String>()) as HashSet<String>
    }

    /**
     * Removes every key in this file, which for the default file includes the limit state and
     * agreement flags kept by the other utilities.
     */
    fun clearSharedPreference() {
        val editor = sharedPref.edit()
        editor.clear()
        editor.apply()
    }

    /**
     * Deletes one key, so later reads return the caller's default.
     */
    fun removeValue(KEY_NAME: String) {
        val editor = sharedPref.edit()
        editor.remove(KEY_NAME)
        editor.apply()
    }
}
