/*
 * Each of the 40 rounds advances the main looper by 100 ms and then runs the service starts queued
 * meanwhile, so the app gets 4 s of looper time before the screenshot.
 */
package com.example.myapp.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.example.myapp.MainActivity
import com.example.myapp.util.AppLog
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app under Robolectric, its host (not part of the test run): the host's part on a
 * storage folder (-Dmusic.dir, default stubs/storage), then the real MusicApplication and
 * MainActivity run for a few seconds of looper time; the screen goes to target/screen.png and
 * the app's log is printed.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w240dp-h240dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app, File(System.getProperty("music.dir") ?: "stubs/storage"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Host.runStartedServices(app)
            Thread.sleep(25)
        }
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println(AppLog.text.value)
        println("截图：target/screen.png")
    }
}
