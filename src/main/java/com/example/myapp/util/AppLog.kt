/*
 * Collects log entries in an in-memory deque capped at MAX_LINES, publishes the joined text
 * through a StateFlow for the UI, mirrors each entry to Logcat and appends it to
 * filesDir/logs/app.log. Until init runs, logFile is null, so file writes are skipped while memory
 * and Logcat still get every entry. append and clear both lock this object, so buffer and _text
 * change under one monitor.
 */
package com.example.myapp.util

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 轻量日志中心：内存环形缓冲（给界面看）+ 文件落盘（持久化到 filesDir/logs/app.log）。
 */
object AppLog {

    /**
     * The cap counts deque entries, not text lines: a stack trace is stored as one entry even
     * though it spans many lines.
     */
    private const val MAX_LINES = 2000

    private var logFile: File? = null

    private val _text = MutableStateFlow("")
    /** 供界面订阅的日志全文。 */
    val text: StateFlow<String> = _text.asStateFlow()

    private val buffer = ArrayDeque<String>()
    private val timeFormat = SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /** 只初始化一次，重复调用直接返回。 */
    fun init(context: Context) {
        // A second call keeps the first file and logs nothing.
        if (logFile != null) return
        val dir = File(context.filesDir, "logs").apply { mkdirs() }
        logFile = File(dir, "app.log")
        i("AppLog", "日志已初始化，输出到 ${logFile?.absolutePath}")
    }

    fun d(tag: String, message: String) = append("D", tag, message, null)
    fun i(tag: String, message: String) = append("I", tag, message, null)
    fun w(tag: String, message: String) = append("W", tag, message, null)
    fun e(tag: String, message: String, throwable: Throwable? = null) =
        append("E", tag, message, throwable)

    /** 清空内存与文件日志。 */
    fun clear() {
        synchronized(this) {
            buffer.clear()
            _text.value = ""
            try {
                logFile?.writeText("")
            } catch (e: Exception) {
            }
        }
        // Runs after the locked block, so the emptied buffer and file start with this single
        // entry.
        i("AppLog", "日志已清空")
    }

    @Synchronized
    private fun append(level: String, tag: String, message: String, throwable: Throwable?) {
        // The shared SimpleDateFormat is only used here, inside this synchronized method.
        val line = "${timeFormat.format(Date())} $level/$tag: $message"

        // 同步到系统 Logcat
        when (level) {
            "D" -> Log.d(tag, message)
            "I" -> Log.i(tag, message)
            "W" -> Log.w(tag, message)
            "E" -> if (throwable != null) Log.e(tag, message, throwable) else Log.e(tag, message)
        }

        buffer.addLast(line)
        if (throwable != null) buffer.addLast(Log.getStackTraceString(throwable))
        // Example: with 2000 entries, an error with a throwable adds two, giving 2002, so the loop
        // drops the two oldest.
        while (buffer.size > MAX_LINES) buffer.removeFirst()
        // Rebuilds the whole string on every call, so subscribers receive a new value for each
        // entry.
        _text.value = buffer.joinToString("\n")

        // 持久化到文件
        try {
            // The file has no size cap, and the empty catch drops write failures while the
            // in-memory entry stays.
            logFile?.appendText(line + "\n")
            throwable?.let { logFile?.appendText(Log.getStackTraceString(it) + "\n") }
        } catch (e: Exception) {
        }
    }
}
