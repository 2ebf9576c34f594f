package com.hb.common.bean

/** Answer of a batch restart or reset: one result per device code sent. */
class BatchRestartResetResult {
    var list: MutableList<DeviceBean> = mutableListOf()

    class DeviceBean {
        var deviceId: String = ""
        var success: Boolean = false
    }
}
