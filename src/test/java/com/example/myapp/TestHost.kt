/*
 * Serves the other tests: it builds temporary storage trees of silent WAV files and supplies a
 * JUnit rule. The rule installs Host over a storage root and resets the process-wide
 * PlaybackController. It also advances Robolectric's main looper. Tests put the compose rule
 * inside this rule, so the setup runs before the activity starts, and the storage lambda is
 * evaluated per test.
 */
package com.example.myapp

import android.os.Looper
import com.example.myapp.player.PlaybackController
import com.example.myapp.stubs.Host
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.time.Duration
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Test helper: storage folders for the host's stand-ins, and the rule that installs them. */
object TestHost {
    /** Compose's waitUntil gives up as soon as one pass runs over, and a cold first frame can take seconds. */
    const val WAIT_MS = 20_000L

    /** "Artist/Album/Title" to duration ms → a temp storage folder with a real WAV for each. */
    fun storage(vararg tracks: Pair<String, Long>): File {
        // Each call makes a new temp directory, so tracks never carry over between tests.
        val root = Files.createTempDirectory("storage").toFile()
        tracks.forEach { (name, ms) ->
            val data = (8 * ms).toInt() // 8 kHz, 8 bit, mono
            // The 44-byte header's RIFF size is 36 plus the data length, for example 24,036 for
            // 3,000 ms, followed by the fmt chunk and the data chunk length.
            val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
                .put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray())
                .putInt(16).putShort(1).putShort(1).putInt(8000).putInt(8000).putShort(1).putShort(8)
                .put("data".toByteArray()).putInt(data)
            // Each name becomes Music/Artist/Album/Title.wav, with folders created first; every
            // sample is 0x80, the zero level of unsigned 8-bit PCM, so the audio is silent.
            File(root, "Music/$name.wav").apply { parentFile.mkdirs() }
                .writeBytes(header.array() + ByteArray(data) { 0x80.toByte() })
        }
        return root
    }

    /**
     * Installs the host's part for this test's Application and points the process-wide
     * PlaybackController at it, as at a fresh start; the outer rule around the activity's rule.
     */
    fun rule(storage: () -> File): TestRule = TestRule { base, _: Description ->
        object : Statement() {
            override fun evaluate() {
                val app = RuntimeEnvironment.getApplication()
                // storage is called here, when the rule runs, so lazy roots are built per test.
                Host.install(app, storage())
                // Clears these static fields of PlaybackController by reflection, so init runs as
                // in a new process instead of reusing a previous test's context, session or
                // service.
                listOf("appContext", "session", "service").forEach { name ->
                    PlaybackController::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
                }
                PlaybackController.init(app)
                PlaybackController.setTracks(emptyList()) // no tracks and an empty state, not the last test's
                // Runs the inner rules and the test only after the controller is ready.
                base.evaluate()
            }
        }
    }

    /** Advances the main looper clock (MediaPlayer follows it) and lets background coroutines settle. */
    fun idle(ms: Long) {
        // Advances the main looper's clock by ms, running the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        // Real time lets background threads run, since the looper clock does not drive them; one
        // more idle then runs what they posted.
        Thread.sleep(150)
        shadowOf(Looper.getMainLooper()).idle()
    }
}
