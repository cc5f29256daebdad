/*
 * Loads cover bitmaps for tracks and derives an accent colour from them. loadBitmap tries the
 * picture embedded in the audio file, then the MediaStore album-art entry for the track's album,
 * and keeps hits in a 24-entry LRU keyed by track id; misses are not cached, so a track without
 * art is read again on each call. dominantColor builds on loadBitmap and keeps the averaged colour
 * in its own 128-entry LRU, so a colour can outlive its evicted bitmap.
 */
package com.example.myapp.data

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.LruCache
import androidx.compose.ui.graphics.Color
import com.example.myapp.model.Track
import com.example.myapp.util.AppLog

/**
 * 专辑封面读取：
 * 1. 优先使用 MediaMetadataRetriever 读取歌曲内嵌 embedded picture。
 * 2. 找不到时回退到 MediaStore 的专辑封面。
 *
 * 主题色另行缓存。
 */
object AlbumArt {

    /** 缩放采样时宽高各除以该值。 */
    private const val SAMPLE_SIZE = 48

    /** 缓存最近使用过的 24 张封面。 */
    private val bitmapCache = LruCache<Long, Bitmap>(24)

    /** 缓存最近 128 首歌曲的主题色。 */
    private val colorCache = LruCache<Long, Int>(128)

    fun loadBitmap(context: Context, track: Track): Bitmap? {
        bitmapCache.get(track.id)?.let { return it }

        // 先读内嵌封面，失败再回退到 MediaStore 专辑封面。
        var bitmap: Bitmap? = readEmbedded(context, track)
        if (bitmap == null) bitmap = readMediaStore(context, track)

        // Only non-null results are stored, since LruCache rejects null values.
        bitmap?.let { bitmapCache.put(track.id, it) }
        return bitmap
    }

    fun dominantColor(context: Context, track: Track): Int? {
        colorCache.get(track.id)?.let { return it }
        // When neither source yields a bitmap this returns null and caches no colour.
        val bitmap = loadBitmap(context, track) ?: return null
        val color = averageColor(bitmap)
        colorCache.put(track.id, color)
        return color
    }

    // ---------- 读取实现 ----------

    private fun readEmbedded(context: Context, track: Track): Bitmap? {
        return try {
            // The retriever is given the content URI built from the track id, not a file path.
            val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, track.id)
            val mmr = MediaMetadataRetriever()
            try {
                mmr.setDataSource(context, uri)
                val bytes = mmr.embeddedPicture
                // embeddedPicture is null when the file carries no picture, and decodeByteArray
                // returns null for bytes it cannot decode.
                bytes?.let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            } finally {
                // release runs even when setDataSource throws; the outer catch then turns that
                // failure into null.
                mmr.release()
            }
        } catch (t: Throwable) {
            AppLog.w("AlbumArt", "读取内嵌封面失败：${track.title} ${t.message}")
            null
        }
    }

    private fun readMediaStore(context: Context, track: Track): Bitmap? {
        return try {
            val albumId = resolveAlbumId(context, track.id)
            // 0 means no matching row and -1 a failed query; both skip the album-art lookup.
            if (albumId <= 0) return null
            val albumUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
            // use closes the stream after decoding; a null stream yields null.
            context.contentResolver.openInputStream(albumUri)?.use { BitmapFactory.decodeStream(it) }
        } catch (t: Throwable) {
            AppLog.w("AlbumArt", "读取专辑封面失败：${track.title} ${t.message}")
            null
        }
    }

    private fun resolveAlbumId(context: Context, trackId: Long): Long {
        return try {
            val projection = arrayOf(MediaStore.Audio.Media.ALBUM_ID)
            // Reads ALBUM_ID from the row whose _ID equals the track id; a null cursor or empty
            // result gives 0.
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                "${MediaStore.Audio.Media._ID} = ?", arrayOf(trackId.toString()), null,
            )?.use { c -> if (c.moveToFirst()) c.getLong(0) else 0L } ?: 0L
        } catch (t: Throwable) {
            -1L
        }
    }

    // ---------- 主题色计算 ----------

    /**
     * 对缩小后的样本求平均色，再按最亮通道提亮作为主题色。
     */
    fun averageColor(bitmap: Bitmap): Int {
        // Shrinks each side by 48 with a floor of one pixel, e.g. a 500x300 cover gives a 10x6
        // sample.
        val sampleW = (bitmap.width / SAMPLE_SIZE).coerceAtLeast(1)
        val sampleH = (bitmap.height / SAMPLE_SIZE).coerceAtLeast(1)
        val sample = Bitmap.createScaledBitmap(bitmap, sampleW, sampleH, false)

        var r = 0L
        var g = 0L
        var b = 0L
        var count = 0L

        for (x in 0 until sampleW) {
            for (y in 0 until sampleH) {
                val px = sample.getPixel(x, y)
                // Channels are unpacked from the ARGB int; alpha is ignored.
                r += (px shr 16) and 0xFF
                g += (px shr 8) and 0xFF
                b += px and 0xFF
                count++
            }
        }
        if (count == 0L) return 0xFF1DB954.toInt()
        val avgR = (r / count).toInt()
        val avgG = (g / count).toInt()
        val avgB = (b / count).toInt()
        // 按最亮通道拉伸亮度，并限制在 255 以内。
        val maxLevel = maxOf(avgR, avgG, avgB).coerceAtLeast(40)
        val scale = 255f / maxLevel
        // Once the brightest average is at least 40 it lands at 236 and the others keep their
        // ratio plus 20, e.g. averages (100, 50, 20) give scale 2.55 and (236, 128, 63).
        val nr = (avgR * scale * 0.85f + 20f).coerceAtMost(255f).toInt()
        val ng = (avgG * scale * 0.85f + 20f).coerceAtMost(255f).toInt()
        val nb = (avgB * scale * 0.85f + 20f).coerceAtMost(255f).toInt()
        // Packs the channels with full alpha.
        return (0xFF shl 24) or (nr shl 16) or (ng shl 8) or nb
    }

    /**
     * Wraps the packed int in a Compose Color; null passes through.
     */
    fun toColor(argb: Int?): Color? = argb?.let { Color(it) }
}
