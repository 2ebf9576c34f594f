package com.hb.common.net

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.hb.cloud_phone.R
import com.blankj.utilcode.util.Utils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import timber.log.Timber
import toast.ToastUtils
import java.io.IOException
import java.lang.reflect.Type

/** Answer envelope of every backend call: code 0 is success, otherwise msg tells why. */
class ApiResponse<T>(val code: Int, val msg: String?, val data: T?)

class ApiException(val code: Int, message: String?) : IOException(message)

/**
 * The backend's HTTP API (OkHttp + Gson). Its base URL is the system property [BASE_URL_PROPERTY], by default
 * this machine.
 */
object Api {
    const val BASE_URL_PROPERTY = "cloud_phone.backend_url"
    private const val DEFAULT_BASE_URL = "http://127.0.0.1:8090/"

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: DEFAULT_BASE_URL

    val gson = Gson()
    private val client = OkHttpClient()
    @PublishedApi internal val json = "application/json; charset=utf-8".toMediaType()

    suspend inline fun <reified T> post(path: String, body: Map<String, Any?>): T? =
        call(path, gson.toJson(body).toRequestBody(json), object : TypeToken<T>() {}.type)

    suspend inline fun <reified T> upload(path: String, fileName: String, bytes: ByteArray): T? {
        val url = baseUrl.toHttpUrl().resolve(path)!!.newBuilder().addQueryParameter("fileName", fileName).build()
        return call(url.toString(), bytes.toRequestBody("application/octet-stream".toMediaType()), object : TypeToken<T>() {}.type)
    }

    suspend fun <T> call(path: String, body: RequestBody, type: Type): T? = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(baseUrl.toHttpUrl().resolve(path)!!).post(body).build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw ApiException(response.code, response.message)
            val envelopeType = TypeToken.getParameterized(ApiResponse::class.java, type).type
            val envelope: ApiResponse<T> = gson.fromJson(response.body!!.charStream(), envelopeType)
            if (envelope.code != 0) throw ApiException(envelope.code, envelope.msg)
            envelope.data
        }
    }
}

/** Runs a backend call in the view model's scope; onResult gets its data on the main thread, a failure a toast. */
fun <T> ViewModel.request(call: suspend () -> T, onResult: (T) -> Unit) {
    viewModelScope.launch {
        val result = try {
            call()
        } catch (e: IOException) {
            Timber.e(e)
            ToastUtils.show(if (e is ApiException) e.message else Utils.getApp().getString(R.string.network_error))
            return@launch
        }
        onResult(result)
    }
}
