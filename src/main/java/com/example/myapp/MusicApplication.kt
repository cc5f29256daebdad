/*
 * Runs once at process start: AppLog is initialised before PlaybackController and before any
 * logging here, then a process-wide crash handler is installed that logs first and then chains to
 * the earlier handler.
 */
package com.example.myapp

import android.app.Application
import com.example.myapp.player.PlaybackController
import com.example.myapp.util.AppLog
import kotlin.system.exitProcess

class MusicApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        AppLog.init(this)
        PlaybackController.init(this)
        AppLog.i("MusicApplication", "应用启动，进程 PID=${android.os.Process.myPid()}")

        // 全局未捕获异常先记录日志，再交给默认处理器或结束进程
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is captured before this one replaces it, so each crash is logged
        // and then passed on; with no previous handler the process kills itself instead.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            AppLog.e("CrashHandler", "未捕获异常，线程=${thread.name}", throwable)
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable)
            } else {
                android.os.Process.killProcess(android.os.Process.myPid())
                exitProcess(10)
            }
        }
    }
}
