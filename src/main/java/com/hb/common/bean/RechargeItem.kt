package com.hb.common.bean

/** A system (category) of a package. */
class RechargeItem {
    var id: String? = null
    var name: String? = null
    var isChecked: Boolean = false
}
