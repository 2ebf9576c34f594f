package com.hb.common.util

import android.content.Context
import android.content.SharedPreferences
import com.blankj.utilcode.util.Utils

/** Key-value settings of the app; kept in SharedPreferences (MMKV's native library cannot load on a JVM). */
object MMKVUtil {
    private val prefs: SharedPreferences
        get() = Utils.getApp().getSharedPreferences("mmkv", Context.MODE_PRIVATE)

    @JvmStatic
    fun getString(key: String, defaultValue: String?): String? = prefs.getString(key, defaultValue)

    @JvmStatic
    fun putString(key: String, value: String?) {
        prefs.edit().putString(key, value).apply()
    }
}
