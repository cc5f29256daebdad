package com.example.myapp.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myapp.model.Track
import com.example.myapp.ui.components.AppIcons
import com.example.myapp.ui.components.WatchChromeIcons
import com.example.myapp.util.AppLog
import com.example.myapp.util.FlowSettings
import com.example.myapp.util.LyricSettings
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt

@Composable
fun LibraryPage(onSongs: () -> Unit, onAlbums: () -> Unit, onArtists: () -> Unit, onFavorites: () -> Unit, onSettings: () -> Unit) =
    PageScaffold("音乐库") {
        item { PageRow("歌曲", AppIcons.headset, modifier = Modifier.clickable(onClick = onSongs)) }
        item { PageRow("专辑", AppIcons.album, modifier = Modifier.clickable(onClick = onAlbums)) }
        item { PageRow("歌手", AppIcons.person, modifier = Modifier.clickable(onClick = onArtists)) }
        item { PageRow("收藏", AppIcons.heart, modifier = Modifier.clickable(onClick = onFavorites)) }
        item { PageRow("设置", AppIcons.settings, modifier = Modifier.clickable(onClick = onSettings)) }
    }

/** 歌曲列表：当前曲目在行尾标出正在播放或已暂停。 */
@Composable
fun LibraryTrackListPage(title: String, tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) =
    PageScaffold(title) {
        if (tracks.isEmpty()) item { Text("暂无歌曲", color = Color.White.copy(alpha = 0.6f), fontSize = 13.sp) }
        items(tracks, key = { it.id }) { track ->
            PageRow(track.title, AppIcons.headset, track.artist, Modifier.clickable { onPlaylistClick(track) }, trailing = {
                if (track.id == currentTrackId) {
                    Icon(if (isPlaying) AppIcons.volume else AppIcons.pause, if (isPlaying) "正在播放" else "已暂停", Modifier.size(18.dp), Color.White)
                }
            })
        }
    }

@Composable
fun LibrarySongsPage(tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) =
    LibraryTrackListPage("歌曲", tracks, currentTrackId, isPlaying, onPlaylistClick)

@Composable
fun LibraryFavoritesPage(tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) =
    LibraryTrackListPage("收藏", tracks, currentTrackId, isPlaying, onPlaylistClick)

@Composable
fun LibraryAlbumsPage(albums: List<AlbumGroup>, onAlbumClick: (String) -> Unit) = PageScaffold("专辑") {
    items(albums, key = { it.name }) { PageRow(it.name, AppIcons.album, "${it.count} 首", Modifier.clickable { onAlbumClick(it.name) }) }
}

@Composable
fun LibraryArtistsPage(artists: List<ArtistGroup>, onArtistClick: (String) -> Unit) = PageScaffold("歌手") {
    items(artists, key = { it.name }) { PageRow(it.name, AppIcons.person, "${it.count} 首", Modifier.clickable { onArtistClick(it.name) }) }
}

@Composable
fun SettingsPage(onLogs: () -> Unit, onLyricSettings: () -> Unit, onFlowSettings: () -> Unit) = PageScaffold("设置") {
    item { PageRow("日志", AppIcons.document, modifier = Modifier.clickable(onClick = onLogs)) }
    item { PageRow("歌词设置", AppIcons.lyrics, modifier = Modifier.clickable(onClick = onLyricSettings)) }
    item { PageRow("流光设置", AppIcons.flow, modifier = Modifier.clickable(onClick = onFlowSettings)) }
}

/** 每项的取值范围与 LyricSettings 注释及 LyricSettingsStore 的限制一致。 */
@Composable
fun LyricSettingsPage(settings: LyricSettings, onSettingsChange: (LyricSettings) -> Unit) = PageScaffold("歌词设置") {
    item { SliderRow("歌词字号", settings.lyricSize, 0.8f..1.3f, 9) { onSettingsChange(settings.copy(lyricSize = it)) } }
    item { SwitchRow("行模糊", settings.blurEnabled) { onSettingsChange(settings.copy(blurEnabled = it)) } }
    item {
        SliderRow("模糊强度", settings.blurStrength.toFloat(), 1f..3f, 1, "${settings.blurStrength}") {
            onSettingsChange(settings.copy(blurStrength = it.roundToInt()))
        }
    }
    item { SwitchRow("逐字歌词", settings.wordByWord) { onSettingsChange(settings.copy(wordByWord = it)) } }
    item { SwitchRow("显示翻译", settings.showTranslation) { onSettingsChange(settings.copy(showTranslation = it)) } }
    item { SliderRow("翻译字号", settings.translationSize, 0.8f..1.3f, 9) { onSettingsChange(settings.copy(translationSize = it)) } }
    item {
        SliderRow("上下偏移", settings.verticalPadding, -8f..8f, 15, "%.0f".format(settings.verticalPadding)) {
            onSettingsChange(settings.copy(verticalPadding = it))
        }
    }
}

@Composable
fun FlowSettingsPage(settings: FlowSettings, onSettingsChange: (FlowSettings) -> Unit) = PageScaffold("流光设置") {
    item { SliderRow("模糊力度", settings.blurRadius, 0.5f..1.5f, 9) { onSettingsChange(settings.copy(blurRadius = it)) } }
    item { SliderRow("流动速度", settings.flowSpeed, 0.5f..2f, 14) { onSettingsChange(settings.copy(flowSpeed = it)) } }
}

/** 日志页：旧行在上、最新在下，打开及新增日志时滚到底部；底部是清空与导出按钮。 */
@Composable
fun LogPage() {
    val context = LocalContext.current
    val text by AppLog.text.collectAsState()
    var exportResult by remember { mutableStateOf<String?>(null) }
    val listState = rememberLazyListState()
    LaunchedEffect(text) { listState.scrollToItem(Int.MAX_VALUE) }
    val buttonColors = ButtonDefaults.buttonColors(containerColor = Color.White.copy(alpha = 0.12f))
    PageScaffold("日志", listState) {
        items(text.ifEmpty { "暂无日志" }.lines()) {
            Text(it, Modifier.fillMaxWidth(), Color.White.copy(alpha = 0.8f), 10.sp, fontFamily = FontFamily.Monospace)
        }
        item {
            Button({ AppLog.clear() }, colors = buttonColors) {
                Icon(AppIcons.close, "清空", Modifier.size(18.dp), Color.White)
                Text("清空日志", Modifier.padding(start = 6.dp), Color.White, 14.sp)
            }
        }
        item { Button({ exportResult = exportLog(context, AppLog.text.value) }, colors = buttonColors, content = exportLogContent) }
        exportResult?.let { item { Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp) } }
    }
}

/** 写入应用外部文件目录下带时间戳的文件（可经 USB 取出），返回提示文字。 */
private fun exportLog(context: Context, text: String): String = try {
    val dir = context.getExternalFilesDir(null) ?: error("外部存储不可用")
    val file = File(dir, "log_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())}.txt")
    file.writeText(text)
    AppLog.i("LogPage", "日志已导出到 ${file.absolutePath}")
    "已导出到 ${file.absolutePath}"
} catch (e: Exception) {
    AppLog.e("LogPage", "导出日志失败", e)
    "导出失败：${e.message}"
}

/** 所有子页共用的外框：标题（带返回箭头，提示右滑返回）+ 适合小圆屏的滚动列。 */
@Composable
private fun PageScaffold(title: String, state: LazyListState = rememberLazyListState(), content: LazyListScope.() -> Unit) =
    LazyColumn(
        Modifier.fillMaxSize().background(Color(0xFF08080A)),
        state,
        PaddingValues(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        item {
            Row(verticalAlignment = Alignment.CenterVertically) {
                WatchChromeIcons.backArrowIcon()
                Text(title, Modifier.padding(start = 6.dp), Color.White, 16.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        content()
    }

/** 所有子页共用的行：图标 + 标签（+ 副标题），可选行尾控件与下方控件。 */
@Composable
private fun PageRow(
    label: String,
    icon: ImageVector? = null,
    detail: String? = null,
    modifier: Modifier = Modifier,
    trailing: @Composable () -> Unit = {},
    below: @Composable () -> Unit = {},
) = Column(
    Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White.copy(alpha = 0.08f)).then(modifier)
        .padding(horizontal = 12.dp, vertical = 8.dp),
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        icon?.let { Icon(it, null, Modifier.padding(end = 10.dp).size(20.dp), Color.White) }
        Column(Modifier.weight(1f)) {
            Text(label, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            detail?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }
        trailing()
    }
    below()
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) =
    PageRow(label, modifier = Modifier.toggleable(checked, role = Role.Switch, onValueChange = onChange), trailing = {
        Switch(checked, null, colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = Color.White.copy(alpha = 0.35f)))
    })

@Composable
private fun SliderRow(
    label: String,
    value: Float,
    range: ClosedFloatingPointRange<Float>,
    steps: Int,
    detail: String = "%.2f".format(value),
    onChange: (Float) -> Unit,
) = PageRow(label, trailing = { Text(detail, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp) }, below = {
    Slider(
        value, onChange, Modifier.semantics { contentDescription = label }, valueRange = range, steps = steps,
        colors = SliderDefaults.colors(
            thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.2f),
            activeTickColor = Color.Transparent, inactiveTickColor = Color.Transparent,
        ),
    )
})
