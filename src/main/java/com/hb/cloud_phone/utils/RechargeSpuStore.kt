package com.hb.cloud_phone.utils

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hb.common.bean.HomeListItem
import com.hb.common.bean.RechargeBean
import com.hb.common.bean.RechargeItem
import com.hb.common.util.MMKVUtil

/**
 * The packages (spu) last loaded (key "spu_data") and the renewal chosen for the renew screen
 * (key "renew_data": package, system and devices).
 */
class RechargeSpuStore private constructor() {
    companion object {
        private val instance = RechargeSpuStore()

        @JvmStatic
        fun getInstance(): RechargeSpuStore = instance
    }

    class RenewData(val spu: RechargeBean, val category: RechargeItem, val devices: List<HomeListItem>)

    private val gson = Gson()

    fun saveSpuData(context: Context, list: List<RechargeBean>) {
        MMKVUtil.putString("spu_data", gson.toJson(list))
    }

    fun getSpuData(context: Context): MutableList<RechargeBean>? {
        val json = MMKVUtil.getString("spu_data", null) ?: return null
        return gson.fromJson(json, object : TypeToken<MutableList<RechargeBean>>() {}.type)
    }

    fun saveRenewData(context: Context, spu: RechargeBean, category: RechargeItem, devices: List<HomeListItem>) {
        MMKVUtil.putString("renew_data", gson.toJson(RenewData(spu, category, devices)))
    }
}
