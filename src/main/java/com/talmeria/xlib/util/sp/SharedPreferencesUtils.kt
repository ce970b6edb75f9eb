/*
 * Wraps one SharedPreferences file, opened by init, with typed put and get helpers. The
 * preferences object and its editor live in the companion, so every object returned by instance()
 * shares them. init must run before use: until then, puts do nothing and getters return their
 * fallbacks.
 */
package com.talmeria.xlib.util.sp

import android.content.Context
import android.content.SharedPreferences

class SharedPreferencesUtils {

    fun putStringParam(key: String, value: String?) {
        editor?.putString(key, value)
        // commit writes synchronously, and every write reuses the one editor created in init.
        editor?.commit()
    }

    fun putBooleanParam(key: String, value: Boolean) {
        editor?.putBoolean(key, value)
        editor?.commit()
    }

    fun putIntegerParam(key: String, value: Int) {
        editor?.putInt(key, value)
        editor?.commit()
    }

    fun putFloatParam(key: String, value: Float) {
        editor?.putFloat(key, value)
        editor?.commit()
    }

    fun getFloatParam(key: String, defValue: Float): Float {
        // Before init this returns 0f rather than defValue, and ThresholdManager treats 0f as not
        // loaded.
        return sharedPreferences?.getFloat(key, defValue) ?: 0f
    }

    fun getStringParam(key: String): String? {
        return sharedPreferences?.getString(key, "")
    }

    fun getStringParam(key: String, defValue: String): String {
        return sharedPreferences?.getString(key, defValue) ?: defValue
    }

    fun getIntegerParam(key: String): Int {
        // After init a missing key yields -1, but before init the result is 0.
        return sharedPreferences?.getInt(key, -1) ?: 0
    }

    fun getIntegerParam(key: String, defValue: Int?): Int {
        if (sharedPreferences != null) {
            // After init a null default throws, while before init it yields 0.
            if (defValue == null) throw NullPointerException()
            return sharedPreferences?.getInt(key, defValue)!!
        }
        return defValue ?: 0
    }

    fun getBooleanParam(key: String): Boolean {
        return sharedPreferences?.getBoolean(key, false) ?: false
    }

    fun getBooleanParam(key: String, defValue: Boolean?): Boolean {
        if (sharedPreferences != null) {
            if (defValue == null) throw NullPointerException()
            return sharedPreferences?.getBoolean(key, defValue)!!
        }
        return defValue ?: false
    }

    fun removeOne(key: String) {
        editor?.remove(key)
        editor?.commit()
    }

    fun clearAll() {
        editor?.clear()
        editor?.commit()
    }

    companion object {
        private var instance: SharedPreferencesUtils? = null
        private var sharedPreferences: SharedPreferences? = null
        private var editor: SharedPreferences.Editor? = null


        fun instance(): SharedPreferencesUtils {
            return instance ?: SharedPreferencesUtils()
        }

        fun init(context: Context) {
            // Calling init again replaces both the preferences object and the editor.
            sharedPreferences = context.getSharedPreferences("xlib", Context.MODE_PRIVATE)
            editor = sharedPreferences?.edit()
        }
    }
}
