package com.hb.cloud_phone.recharge.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.blankj.utilcode.util.Utils
import com.hb.cloud_phone.utils.RechargeSpuStore
import com.hb.common.bean.BatchRestartResetResult
import com.hb.common.bean.HomeListData
import com.hb.common.bean.RechargeBean
import com.hb.common.net.Api
import com.hb.common.net.request
import com.hb.common.util.MMKVUtil

class RechargeViewModel : ViewModel() {

    val pageListLiveData = MutableLiveData<HomeListData>()
    /** Packages asked for with type 1 (to buy). */
    val goodsSpuListLiveData = MutableLiveData<MutableList<RechargeBean>>()
    /** Packages asked for with type 2 (to match a device's renewal). */
    val recordGoodsSpuListLiveData = MutableLiveData<MutableList<RechargeBean>>()
    val batchRestartLiveData = MutableLiveData<MutableList<BatchRestartResetResult.DeviceBean>>()
    val batchResetLiveData = MutableLiveData<MutableList<BatchRestartResetResult.DeviceBean>>()
    val uploadContainerFileLiveData = MutableLiveData<String>()
    /** Answer of the file upload: {fileName, md5, size}. */
    val uploadFileLiveData = MutableLiveData<Map<String, Any>>()

    /** One page of the devices, sorted by the key the sort popup keeps under "device_sort". */
    fun pageList(pageNum: Int, pageSize: Int, search: String, spuId: String?, categoryId: String?, authType: Int) {
        val body = mapOf(
            "pageNum" to pageNum, "pageSize" to pageSize, "search" to search, "spuId" to spuId,
            "categoryId" to categoryId, "authType" to authType, "sort" to MMKVUtil.getString("device_sort", null)
        )
        request({ Api.post<HomeListData>("device/page", body) }) { it?.let { data -> pageListLiveData.value = data } }
    }

    fun goodsSpuList(type: Int) {
        request({ Api.post<MutableList<RechargeBean>>("goods/spu", mapOf("type" to type)) }) { list ->
            list ?: return@request
            RechargeSpuStore.getInstance().saveSpuData(Utils.getApp(), list)
            if (type == 1) goodsSpuListLiveData.value = list else recordGoodsSpuListLiveData.value = list
        }
    }

    fun restartCloudMobile(codes: List<String>) {
        request({ Api.post<BatchRestartResetResult>("device/restart", mapOf("codes" to codes)) }) {
            batchRestartLiveData.value = it?.list ?: mutableListOf()
        }
    }

    fun resetCloudMobile(codes: List<String>) {
        request({ Api.post<BatchRestartResetResult>("device/reset", mapOf("codes" to codes)) }) {
            batchResetLiveData.value = it?.list ?: mutableListOf()
        }
    }

    fun uploadFile(fileName: String, bytes: ByteArray) {
        request({ Api.upload<Map<String, Any>>("file/upload", fileName, bytes) }) { it?.let { uploadFileLiveData.value = it } }
    }

    /** Sends an uploaded file (by md5) to the devices' containers; path is where it goes there (null: default). */
    fun uploadContainerFile(codes: List<String>, fileName: String?, md5: String?, isApk: Boolean, path: String?) {
        val body = mapOf("codes" to codes, "fileName" to fileName, "md5" to md5, "isApk" to isApk, "path" to path)
        request({ Api.post<String>("device/uploadFile", body) }) { uploadContainerFileLiveData.value = it }
    }
}
