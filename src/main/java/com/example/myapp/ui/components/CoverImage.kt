/*
 * Draws a track's cover, falling back to a solid palette color picked from the title when no art
 * decodes, and derives a dominant color. Both loaders run AlbumArt work on Dispatchers.Default
 * inside produceState keyed on the track id, so they yield null first and reload only when the id
 * changes.
 */
package com.example.myapp.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import com.example.myapp.data.AlbumArt
import com.example.myapp.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 无封面时按歌名挑选的兜底纯色。 */
private val CoverPalette = listOf(
    Color(0xFF1DB954),
    Color(0xFF535353),
    Color(0xFFB91D47),
    Color(0xFF1D5EB9),
    Color(0xFFB96A1D),
    Color(0xFF7B1DB9),
    Color(0xFF1DB9B0),
    Color(0xFF3A5A40),
)

/**
 * 把一首歌的封面画出来：有封面图就显示真实封面，没有就按歌名从一组颜色里选一个纯色兜底。
 * 封面由 AlbumArt 解码后转成 Compose 的 ImageBitmap 画。
 */
@Composable
fun CoverImage(track: Track?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Crop) {
    // 解码放到后台线程；结果为 null 时走纯色兜底
    val bmp = rememberAlbumArt(track)
    // bmp is null while decoding runs as well as when no art exists, so the fallback box shows
    // first and is swapped out once the bitmap arrives.
    if (bmp != null) {
        Image(
            bitmap = bmp,
            contentDescription = track?.album,
            modifier = modifier.fillMaxSize(),
            contentScale = contentScale,
        )
    } else {
        val seed = track?.title ?: ""
        // floorMod keeps the index within the palette even for negative hash codes, where % could
        // go negative.
        val idx = Math.floorMod(seed.hashCode(), CoverPalette.size)
        Box(modifier.background(CoverPalette[idx]))
    }
}

/** 在后台解码并缓存封面位图；无封面返回 null。 */
@Composable
fun rememberAlbumArt(track: Track?): ImageBitmap? {
    val context = LocalContext.current
    // The state object is not reset on a key change, so the previous track's bitmap stays until
    // the new result is assigned.
    val art by produceState<ImageBitmap?>(initialValue = null, track?.id) {
        value = withContext(Dispatchers.Default) {
            track?.let { AlbumArt.loadBitmap(context, it)?.asImageBitmap() }
        }
    }
    return art
}

/** 从封面取主色；无封面返回默认绿色。 */
@Composable
fun rememberDominantColor(track: Track?): Color {
    val context = LocalContext.current
    val color by produceState<Int?>(initialValue = null, track?.id) {
        value = withContext(Dispatchers.Default) {
            track?.let { AlbumArt.dominantColor(context, it) }
        }
    }
    // While loading, or with no color found, this returns the same green as the first palette
    // entry.
    return color?.let { Color(it) } ?: Color(0xFF1DB954)
}
