package com.hb.common.bean

/** One page of the device list. */
class HomeListData {
    var data: MutableList<HomeListItem> = mutableListOf()
    var total: Int = 0
}
