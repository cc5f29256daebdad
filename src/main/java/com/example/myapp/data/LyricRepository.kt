/*
 * Finds and decodes lyrics for a track from the file system. loadFor tries, in order, a file
 * sharing the track's base name with each extension in EXTERNAL_EXTS, then the only lyric-type
 * file in the track's folder, then a USLT frame found by scanning the audio file's raw bytes; the
 * first source that parses to a non-empty list wins. Text files go through readTextSafe and
 * decodeText, which honour a BOM and fall back from UTF-8 to GBK, while embedded frames are
 * decoded by their own encoding byte.
 */
package com.example.myapp.data

import com.example.myapp.model.LyricLine
import com.example.myapp.model.Track
import com.example.myapp.util.AppLog
import java.io.File
import java.nio.charset.Charset

/**
 * 歌词查找：
 * 1. 与歌曲文件同名、按 [EXTERNAL_EXTS] 顺序查找的外挂歌词文件。
 * 2. 同目录下唯一的歌词文件。
 * 3. 文件内嵌的 ID3 USLT 歌词。
 * 没有歌词时返回空列表。
 */
object LyricRepository {

    /** 外挂歌词后缀优先级。 */
    private val EXTERNAL_EXTS = listOf("ttml", "lrc", "qrc", "yrc", "krc", "trc", "txt", "srt", "vtt", "ass", "ssa")

    fun loadFor(track: Track): List<LyricLine> {
        if (track.path.isBlank()) return emptyList()
        // Strips only the last extension: /music/a.b.mp3 gives /music/a.b, tried as
        // /music/a.b.ttml, /music/a.b.lrc and so on; a path with no dot is used whole.
        val base = track.path.substringBeforeLast('.')
        for (ext in EXTERNAL_EXTS) {
            val f = File("$base.$ext")
            // Missing, empty, oversized or unreadable files are skipped, as are files whose
            // content parses to nothing.
            val raw = readTextSafe(f) ?: continue
            val parsed = LyricParser.parseAuto(raw)
            if (parsed.isNotEmpty()) {
                AppLog.i("LyricRepository", "加载外挂歌词：${f.name}")
                return parsed
            }
        }
        val singleSibling = siblingLyricFallback(track.path)
        if (singleSibling != null) {
            val raw = readTextSafe(singleSibling)
            if (raw != null) {
                val parsed = LyricParser.parseAuto(raw)
                if (parsed.isNotEmpty()) {
                    AppLog.i("LyricRepository", "加载同目录歌词：${singleSibling.name}")
                    return parsed
                }
            }
        }
        // 内嵌 USLT 歌词按 LRC 格式解析
        val embedded = embeddedLrc(track.path)
        if (embedded != null) {
            AppLog.i("LyricRepository", "加载内嵌歌词：${track.title}")
            // Embedded text always goes to parseLrc rather than parseAuto; an empty result falls
            // through to the warning.
            LyricParser.parseLrc(embedded).let { if (it.isNotEmpty()) return it }
        }
        AppLog.w("LyricRepository", "未找到歌词：${track.title}")
        return emptyList()
    }

    /**
     * 同目录下恰好只有一个歌词文件时，用它作为兜底。
     */
    private fun siblingLyricFallback(path: String): File? {
        val parent = File(path).parentFile ?: return null
        // listFiles returns null when the folder cannot be listed; the extension match here
        // ignores case, unlike the base-name lookup above.
        val candidates = parent.listFiles { f ->
            f.isFile && f.extension.lowercase() in EXTERNAL_EXTS
        } ?: return null
        // Two or more candidates are treated as ambiguous, so none is used.
        return if (candidates.size == 1) candidates[0] else null
    }

    private fun readTextSafe(file: File): String? {
        return try {
            // Only files from 1 to 5,000,000 bytes are read.
            if (!file.exists() || file.length() !in 1..5_000_000) return null
            decodeText(file.readBytes())
        } catch (t: Throwable) {
            AppLog.w("LyricRepository", "读取歌词文件失败：${file.path} ${t.message}")
            null
        }
    }

    private fun decodeText(bytes: ByteArray): String {
        if (bytes.isEmpty()) return ""
        // A UTF-8 BOM is stripped before decoding.
        if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
            return bytes.copyOfRange(3, bytes.size).toString(Charsets.UTF_8)
        }
        // A UTF-16 BOM selects the byte order and is removed.
        if (bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte()) {
            return bytes.copyOfRange(2, bytes.size).toString(Charsets.UTF_16LE)
        }
        if (bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte()) {
            return bytes.copyOfRange(2, bytes.size).toString(Charsets.UTF_16BE)
        }
        val utf8 = bytes.toString(Charsets.UTF_8)
        // Without a BOM, UTF-8 is kept unless it produced a replacement character; then GBK is
        // tried, and the UTF-8 text is returned if that charset is unavailable.
        if ('\uFFFD' !in utf8) return utf8
        return runCatching { bytes.toString(Charset.forName("GBK")) }.getOrElse { utf8 }
    }

    private fun embeddedLrc(path: String): String? {
        // 整个文件读入内存（上限约 30MB），扫描其中的 USLT 帧。
        return try {
            val file = File(path)
            val len = file.length()
            // Missing, empty or files over 30,000,000 bytes are skipped.
            if (len <= 0 || len > 30_000_000) return null
            val bytes = file.readBytes()
            findUsltText(bytes, bytes.size)
        } catch (t: Throwable) {
            AppLog.w("LyricRepository", "读取内嵌歌词失败：$path ${t.message}")
            null
        }
    }

    /**
     * 在整个字节缓冲区里逐字节搜索 "USLT" 帧，解析帧结构提取歌词文本。
     *
     * - 文本编码：0 = ISO-8859-1, 1 = UTF-16 带 BOM, 2 = UTF-16BE, 3 = UTF-8
     * - ID3v2.4 的帧大小是同步安全整数：每字节只取低 7 位再拼接
     */
    private fun findUsltText(bytes: ByteArray, len: Int): String? {
        val tag = "USLT".toByteArray(Charsets.ISO_8859_1)
        val isId3v24 = isId3v24(bytes, len)
        var idx = 0
        // The bound keeps the tag and the size and flags read after it inside the buffer.
        while (idx + tag.size + 10 <= len) {
            // 逐字节匹配 USLT 标签
            var match = true
            for (i in tag.indices) {
                if (bytes[idx + i] != tag[i]) { match = false; break }
            }
            // No ID3 header or frame boundary is parsed, so any matching byte run, even inside
            // audio data, is tried.
            if (!match) { idx++; continue }

            val frameSizeOffset = idx + 4
            // Only a file whose header version byte is 4 uses syncsafe sizes; bytes 00 00 02 01
            // read as 257 syncsafe (2·128+1) but 513 big-endian.
            val size = if (isId3v24) readSyncsafe32(bytes, frameSizeOffset) else readBe32(bytes, frameSizeOffset)
            val bodyStart = frameSizeOffset + 4 + 2  // size(4) + flags(2)
            // A non-positive size or one running past the buffer end is taken as a false match,
            // and the scan moves past the tag.
            if (size <= 0 || size > len - bodyStart) { idx += tag.size; continue }

            val text = decodeUslt(bytes, bodyStart, size)
            // A blank body keeps searching, so a later USLT match can still supply text.
            if (!text.isNullOrBlank()) return text
            idx += tag.size
        }
        return null
    }

    private fun isId3v24(bytes: ByteArray, len: Int): Boolean {
        if (len < 4) return false
        // Checks the ID3 magic and major version byte at offset 0 only.
        return bytes[0] == 'I'.code.toByte() && bytes[1] == 'D'.code.toByte() && bytes[2] == '3'.code.toByte() &&
            (bytes[3].toInt() and 0xFF) == 4
    }

    private fun readBe32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0xFF) shl 24) or ((b[o + 1].toInt() and 0xFF) shl 16) or
            ((b[o + 2].toInt() and 0xFF) shl 8) or (b[o + 3].toInt() and 0xFF)

    private fun readSyncsafe32(b: ByteArray, o: Int): Int =
        ((b[o].toInt() and 0x7F) shl 21) or ((b[o + 1].toInt() and 0x7F) shl 14) or
            ((b[o + 2].toInt() and 0x7F) shl 7) or (b[o + 3].toInt() and 0x7F)

    private fun decodeUslt(bytes: ByteArray, start: Int, size: Int): String? {
        // Five bytes covers encoding, language and at least one more byte.
        if (size < 5) return null
        val end = start + size
        val encoding = bytes[start].toInt() and 0xFF
        var pos = start + 1 + 3  // 跳过编码(1B) + language(3B)
        // 按文本编码选择字符集；编码 1 依据 BOM 判断字节序
        val (charset, isUtf16) = when (encoding) {
            1 -> {
                // For encoding 1, FF FE after the language field selects little-endian and
                // anything else big-endian; the BOM stays in place as part of the description.
                val cs = if (pos + 1 < end && bytes[pos] == 0xFF.toByte() && bytes[pos + 1] == 0xFE.toByte()) Charsets.UTF_16LE else Charsets.UTF_16BE
                cs to true
            }
            2 -> Charsets.UTF_16BE to true
            3 -> Charsets.UTF_8 to false
            else -> Charsets.ISO_8859_1 to false
        }
        // 跳过 null 终结的 description
        if (isUtf16) {
            // A UTF-16 description ends at an aligned 00 00 pair, so the scan steps two bytes at a
            // time.
            while (pos + 1 < end) {
                if (bytes[pos] == 0.toByte() && bytes[pos + 1] == 0.toByte()) { pos += 2; break }
                pos += 2
            }
        } else {
            while (pos < end) { if (bytes[pos] == 0.toByte()) { pos += 1; break }; pos += 1 }
        }
        // No text left after the description gives null.
        if (pos >= end || end - pos <= 0) return null
        return runCatching {
            // NUL and BOM characters are trimmed from both ends, then whitespace; a decoding
            // failure gives null.
            bytes.copyOfRange(pos, end).toString(charset).trim('\u0000', '\uFEFF').trim()
        }.getOrNull()
    }
}
