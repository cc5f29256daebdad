/*
 * Checks the order in which LyricRepository.loadFor looks for lyrics beside a track's path. It
 * tries a file with the same base name first, then the folder's only other lyric file, then a USLT
 * frame in the audio file's ID3 tag, for both tag versions 2.3 and 2.4.
 */
package com.example.myapp.data

import com.example.myapp.model.Track
import java.io.File
import java.nio.charset.Charset
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricRepositoryTest {

    @get:Rule
    val tmp = TemporaryFolder()

    private fun load(file: File) =
        LyricRepository.loadFor(Track(1, "t", "a", "b", file.path, 0)).map { it.timestamp to it.text }

    // 带 USLT 帧（UTF-8，空描述）的 ID3 头；v2.4 帧大小为同步安全整数，v2.3 为大端整数
    private fun id3(version: Int, lyrics: String): ByteArray {
        val body = byteArrayOf(3) + "eng".toByteArray() + 0 + lyrics.toByteArray()
        val n = body.size
        // Each byte carries seven bits and the top byte is zero, so sizes go up to 2^21 - 1.
        fun syncsafe(v: Int) = byteArrayOf(0, (v shr 14 and 0x7F).toByte(), (v shr 7 and 0x7F).toByte(), (v and 0x7F).toByte())
        // The 380-byte body here reads 0,0,2,0x7C as syncsafe but 0,0,1,0x7C as big-endian, so
        // each version's size must be read its own way.
        val size = if (version == 4) syncsafe(n) else byteArrayOf(0, 0, (n shr 8).toByte(), n.toByte())
        val frame = "USLT".toByteArray() + size + byteArrayOf(0, 0) + body
        return "ID3".toByteArray() + byteArrayOf(version.toByte(), 0, 0) + syncsafe(frame.size) + frame + ByteArray(16)
    }

    @Test
    fun loadsSameNameThenSoleSiblingThenEmbedded() {
        val dir = tmp.newFolder("music")
        val song = File(dir, "song.mp3")
        File(dir, "other.srt").writeText("1\n00:00:01,000 --> 00:00:02,000\n旁边\n")
        // These are GBK bytes, so the loader must not assume UTF-8.
        val sameName = File(dir, "song.lrc").apply { writeBytes("[00:01.00]中文歌词".toByteArray(Charset.forName("GBK"))) }
        assertEquals(listOf(1000L to "中文歌词"), load(song))

        sameName.delete()
        assertEquals(listOf(1000L to "旁边"), load(song))

        // Eight lines make the frame larger than 127 bytes, which is where the two size encodings
        // start to differ.
        val lyrics = (1..8).joinToString("\n") { "[00:0$it.00]Line number $it of the embedded lyrics" }
        val expected = (1..8).map { it * 1000L to "Line number $it of the embedded lyrics" }
        val tags = tmp.newFolder("tags")
        for (version in listOf(3, 4)) {
            val audio = File(tags, "v$version.mp3").apply { writeBytes(id3(version, lyrics)) }
            assertEquals(expected, load(audio))
        }
    }
}
