/*
 * install runs before the activity is built and registers the provider and media durations.
 * services keeps one controller per service class name, so repeated starts reach the same instance
 * until it stops itself and is destroyed.
 */
package com.example.myapp.stubs

import android.Manifest
import android.app.Application
import android.app.Service
import android.content.Intent
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The host's part of a run under Robolectric, which plays no audio and has no real media
 * storage: the MediaStore stand-in on a storage folder, each audio file's real duration for
 * Robolectric's MediaPlayer (so it prepares, plays and completes on the looper clock), the
 * permissions a user grants, and the services the app asks the system to start.
 */
object Host {
    private val services = mutableMapOf<String, ServiceController<out Service>>()

    fun install(app: Application, storageDir: File) {
        MediaStoreStandIn.root = storageDir.absoluteFile
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, "media")
        ShadowMediaPlayer.resetStaticState()
        MediaStoreStandIn.audioFiles(storageDir.absoluteFile).forEach {
            ShadowMediaPlayer.addMediaInfo(
                DataSource.toDataSource(it.absolutePath),
                ShadowMediaPlayer.MediaInfo(MediaStoreStandIn.wavDurationMs(it).toInt(), 0),
            )
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.POST_NOTIFICATIONS,
        )
        services.clear()
    }

    /** Runs each service start that the app asked for, as Android would; returns the live services. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices(app: Application): List<Service> {
        var startId = 1
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val name = intent.component!!.className
            val controller = services.getOrPut(name) {
                Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create()
            }
            controller.withIntent(intent).startCommand(0, startId++)
            if (shadowOf(controller.get()).isStoppedBySelf) services.remove(name)!!.destroy()
        }
        return services.values.map { it.get() }
    }
}
