package com.hb.common.bean

/**
 * A device group of the cast screen's device list; select marks the group in use.
 */
class GroupItem {
    var id: String? = null
    var name: String? = null
    var select: Boolean = false
}
