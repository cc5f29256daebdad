/*
 * Started-only Android service that turns intent actions into calls on PlaybackController and
 * reports its own start and destruction to it.
 */
package com.example.myapp.player

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.example.myapp.util.AppLog

class PlaybackService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_TOGGLE -> PlaybackController.toggle()
            ACTION_NEXT -> PlaybackController.skipToNext()
            ACTION_PREV -> PlaybackController.skipToPrevious()
            // Stop pauses, ends the service and returns early, so onServiceStarted is skipped and
            // the system is not asked to recreate the service.
            ACTION_STOP -> {
                PlaybackController.pause()
                stopSelf()
                return START_NOT_STICKY
            }
        }
        // Reached for the other three actions and also for a null or unrecognised intent, such as
        // the null intent a START_STICKY restart can deliver.
        PlaybackController.onServiceStarted(this)
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        PlaybackController.onServiceDestroyed(this)
        AppLog.i("PlaybackService", "服务已销毁")
        super.onDestroy()
    }

    companion object {
        const val ACTION_TOGGLE = "com.example.myapp.action.TOGGLE"
        const val ACTION_NEXT = "com.example.myapp.action.NEXT"
        const val ACTION_PREV = "com.example.myapp.action.PREV"
        const val ACTION_STOP = "com.example.myapp.action.STOP"
    }
}
