package com.android.cscast.infrastructure.util

import android.util.Log

/**
 * Logs to Android's log with the thread and the calling method, file and line before the message.
 */
object YLogger {
    private const val TAG = "YLogger"

    fun d(msg: Any?, tag: String = TAG) = log(Log.DEBUG, tag, msg)
    fun i(msg: Any?, tag: String = TAG) = log(Log.INFO, tag, msg)
    fun w(msg: Any?, tag: String = TAG) = log(Log.WARN, tag, msg)
    fun e(msg: Any?, tag: String = TAG) = log(Log.ERROR, tag, msg)

    private fun log(priority: Int, tag: String, msg: Any?) {
        val e = Throwable().stackTrace.first { !it.className.startsWith(YLogger::class.java.name) }
        Log.println(
            priority, tag,
            "Thread:[${Thread.currentThread().name}] -> ${e.methodName}(${e.fileName}:${e.lineNumber}):$msg"
        )
    }
}
