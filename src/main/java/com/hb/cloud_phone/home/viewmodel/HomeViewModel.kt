package com.hb.cloud_phone.home.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.hb.common.bean.BatchRestartResetResult
import com.hb.common.bean.ConnectConfigBean
import com.hb.common.bean.GroupItem
import com.hb.common.bean.HomeListData
import com.hb.common.net.Api
import com.hb.common.net.request

/**
 * The devices of the user over the backend: groups, device pages, expiry, connect config, restart and shake.
 */
class HomeViewModel : ViewModel() {
    val allGroupAndProductLiveData = MutableLiveData<MutableList<GroupItem>?>()
    val pageListLiveData = MutableLiveData<HomeListData?>()
    /** The answer of [getExpired]. */
    val pageLiveData = MutableLiveData<HomeListData?>()
    val getConnectConfigLiveData = MutableLiveData<ConnectConfigBean?>()
    val restartContainerData = MutableLiveData<MutableList<BatchRestartResetResult.DeviceBean>?>()

    fun allGroupAndProduct() =
        request({ Api.post<MutableList<GroupItem>>("group/list", emptyMap()) }) { allGroupAndProductLiveData.value = it }

    /** A page of the devices, of one group when groupId is set. */
    fun pageList(pageNum: Int, pageSize: Int, groupId: String?, search: String?) = request({
        Api.post<HomeListData>(
            "device/page", mapOf("pageNum" to pageNum, "pageSize" to pageSize, "groupId" to groupId, "search" to search)
        )
    }) { pageListLiveData.value = it }

    /** The device with this code, with its remaining time, as a page. */
    fun getExpired(pageNum: Int, pageSize: Int, code: String) = request({
        Api.post<HomeListData>("device/page", mapOf("pageNum" to pageNum, "pageSize" to pageSize, "code" to code))
    }) { pageLiveData.value = it }

    fun getConnectConfig(code: String?) = request({
        Api.post<ConnectConfigBean>("device/connectConfig", mapOf("code" to code))
    }) { getConnectConfigLiveData.value = it }

    fun restartContainer(codes: MutableList<String>) = request({
        Api.post<BatchRestartResetResult>("device/restart", mapOf("codes" to codes))
    }) { restartContainerData.value = it?.list }

    fun shake(codes: ArrayList<String>) = request({ Api.post<Any>("device/shake", mapOf("codes" to codes)) }) {}
}
