package com.hb.cloud_phone.utils

import android.content.Context
import com.google.gson.Gson
import com.hb.common.bean.HomeListItem
import com.hb.common.util.MMKVUtil

/** Keeps the devices chosen for an operation for the screen that carries it out (key "selected_devices"). */
class SelectedDeviceStore private constructor() {
    companion object {
        private val instance = SelectedDeviceStore()

        @JvmStatic
        fun getInstance(): SelectedDeviceStore = instance
    }

    fun saveSelectedDevices(context: Context, devices: List<HomeListItem>) {
        MMKVUtil.putString("selected_devices", Gson().toJson(devices))
    }
}
