/*
 * Installs the storage tree at a fixed relative path through TestHost.rule, with no activity, and
 * checks that AlbumArt.loadBitmap returns a bitmap for the scanned track titled 日出.
 */
package com.example.myapp.data

import com.example.myapp.TestHost
import java.io.File
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AlbumArtTest {
    @get:Rule
    val host = TestHost.rule { File("stubs/storage") }

    @Test
    fun coverFromMediaStoreWhenTheFileHasNone() {
        val app = RuntimeEnvironment.getApplication()
        val track = TrackRepository.scan(app).first { it.title == "日出" }
        assertNotNull(AlbumArt.loadBitmap(app, track))
    }
}
