package com.hb.cloud_phone.utils

import com.hb.common.bean.HomeListItem

/** The devices chosen on the selection screen, kept in memory so the next visit re-checks them. */
class DeviceSelectionCache private constructor() {
    companion object {
        private val instance = DeviceSelectionCache()

        @JvmStatic
        fun getInstance(): DeviceSelectionCache = instance
    }

    private var selectedDevices: List<HomeListItem> = emptyList()

    fun getSelectedDevices(): List<HomeListItem> = selectedDevices

    fun setSelectedDevices(devices: List<HomeListItem>) {
        selectedDevices = devices.toList()
    }
}
