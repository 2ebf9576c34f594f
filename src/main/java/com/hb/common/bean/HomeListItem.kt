package com.hb.common.bean

/**
 * A cloud phone (device) of the user, as the device list returns it. remainingDuration is in seconds.
 */
class HomeListItem {
    var id: String = ""
    var code: String = ""
    var name: String? = null
    var nickName: String? = null
    var groupName: String? = null
    var spuId: String? = null
    var spuImsg: String? = null
    var categoryId: String? = null
    /** Authorization state: "1" or "2" for a device in an authorization, empty otherwise. */
    var authType: String? = null
    var freezeStatus: String? = null
    var remainingDuration: Long = 0
    var deviceRunningStatus: Int = 0
    var isChecked: Boolean = false
}
