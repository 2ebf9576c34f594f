/*
 * Collects Timber messages as timestamped lines in an in-memory list and appends them in batches
 * to cloud.log under the app's external files directory. Each log call launches a coroutine on the
 * IO dispatcher that adds its line under the mutex and writes the whole buffer out once 60 seconds
 * have passed since the last write. Flushing and trimming share the mutex-guarded buffer and a
 * nullable writer that is reopened after every flush. When the file reaches the size limit, its
 * oldest lines are dropped before appending.
 */
package com.android.cscast.infrastructure.util

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import timber.log.Timber

/**
 * 로그를 버퍼에 모아 주기적으로 파일에 기록하는 Timber 트리
 */
class CloudLoggingTree(context: Context) : Timber.Tree() {
    private val logDir = File(context.getExternalFilesDir(null), "logs").apply {
        if (!exists()) mkdirs()
    }
    private val logFile = File(logDir, "cloud.log")
    /**
     * 50 * 1024 * 1024 = 52,428,800 bytes, checked only when a flush starts, so one batch can push
     * the file past it.
     */
    private val maxFileSize = 50 * 1024 * 1024
    private val logBuffer = mutableListOf<String>()
    /**
     * Set at construction, so no flush happens until 60 seconds after the tree is created.
     */
    private var lastWriteTime = System.currentTimeMillis()
    private val writeInterval = TimeUnit.SECONDS.toMillis(60)
    /**
     * Not reentrant, so log releases it before calling flushBufferToFile, which takes it again for
     * the whole write.
     */
    private val mutex = Mutex()

    /**
     * SupervisorJob keeps one failed launch from cancelling the other logging coroutines.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val dateFormat = SimpleDateFormat(
        "yyyy-MM-dd HH:mm:ss",
        Locale.getDefault()
    )
    private var writer: BufferedWriter? = BufferedWriter(FileWriter(logFile, true))

    /**
     * An empty buffer returns without resetting lastWriteTime, so the next log call flushes at
     * once.
     */
    private suspend fun flushBufferToFile(): Unit = mutex.withLock {
        if (logBuffer.isEmpty()) return

        try {
            if (logFile.length() >= maxFileSize) removeOldestLines(5000)
            if (writer == null) writer = BufferedWriter(FileWriter(logFile, true))

            // Entries already end in a newline, so they are written unchanged.
            writer?.use { writer ->
                logBuffer.forEach { line ->
                    writer.write(line)
                }
                writer.flush()
            }
            // use 가 writer 를 닫으므로 다음 기록 때 다시 열도록 비움
            writer = null

            // Reached only after a successful write; on an exception the lines stay buffered for
            // the next flush.
            logBuffer.clear()
            lastWriteTime = System.currentTimeMillis()

        } catch (e: Exception) {
            writer?.close()
            writer = null
            return
        }
    }

    /**
     * Rewrites the file without its first line entries, e.g. 12,000 lines with line = 5000 leaves
     * the last 7,000. A file that short is emptied and the writer stays null for the flush to
     * reopen.
     */
    private fun removeOldestLines(line: Int) {
        try {
            writer?.close()
            writer = null

            val tempContent = logFile.readLines()
            if (tempContent.size > line) {
                val newContent = tempContent.drop(line)
                // The postfix restores the final newline that readLines strips.
                logFile.writeText(newContent.joinToString("\n", postfix = "\n"))
            } else {
                logFile.writeText("")
                return
            }

            writer = BufferedWriter(FileWriter(logFile, true))
        } catch (e: Exception) {
            writer?.close() // err 나도 닫아야 함
            writer = null
        }
    }

    /**
     * Returns at once; the flush runs later on coroutineScope, which stays active.
     */
    public fun close() {
        coroutineScope.launch {
            try {
                flushBufferToFile()
            } catch (e: Exception) {
                return@launch
            }
            try {
                writer?.close()
            } catch (e: Exception) {
                // 닫기 실패는 무시
            }
        }
    }

    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        coroutineScope.launch {
            try {
                // SimpleDateFormat is not thread-safe, and these coroutines run in parallel.
                val currentTime = synchronized(dateFormat) { dateFormat.format(Date()) }
                val logEntry = "$currentTime - $message\n"

                mutex.withLock {
                    logBuffer.add(logEntry)
                }

                // Read outside the mutex, so several coroutines may pass together; later ones find
                // an empty buffer and return.
                if (System.currentTimeMillis() - lastWriteTime >= writeInterval) {
                    flushBufferToFile()
                }
            } catch (e: Exception) {
                return@launch
            }
        }
    }
}
