package com.hb.common.bean

/** A package (spu) that devices are bought and renewed under, with its systems (categories). */
class RechargeBean {
    var id: String? = null
    var name: String? = null
    var goodsCategoryList: MutableList<RechargeItem> = mutableListOf()
    var isSelect: Boolean = false
}
