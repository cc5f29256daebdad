package com.example.myapp.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Velocity
import androidx.compose.ui.unit.dp
import com.example.myapp.model.Track
import com.example.myapp.player.RepeatMode
import com.example.myapp.ui.components.AppIcons

/**
 * 底部播放列表面板：顶部 32 dp 为收起时露出的把手，展开后显示标题、播放模式与曲目。
 * 面板上的竖向拖动交给 MainScreen 移动面板。
 */
@Composable
fun QueueSheet(
    tracks: List<Track>,
    currentIndex: Int,
    isPlaying: Boolean,
    repeatMode: RepeatMode,
    onRepeatModeChange: (RepeatMode) -> Unit,
    onPlaylistClick: (Int) -> Unit,
    onClose: () -> Unit,
    onSheetDrag: (Float) -> Unit,
    onSheetDragEnd: () -> Unit,
    openFraction: Float,
    modifier: Modifier = Modifier,
) {
    // The drag detector is started once, so it reads the latest callbacks through these.
    val drag by rememberUpdatedState(onSheetDrag)
    val dragEnd by rememberUpdatedState(onSheetDragEnd)
    val fraction by rememberUpdatedState(openFraction)
    // Drags on the track list move the sheet too: upward while it is not fully open, and downward
    // once the list is scrolled to its top.
    val listToSheet = remember {
        object : NestedScrollConnection {
            var moved = false

            override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y >= 0f || fraction >= 1f) return Offset.Zero
                moved = true
                drag(available.y)
                return available
            }

            override fun onPostScroll(consumed: Offset, available: Offset, source: NestedScrollSource): Offset {
                if (source != NestedScrollSource.UserInput || available.y <= 0f) return Offset.Zero
                moved = true
                drag(available.y)
                return available
            }

            override suspend fun onPreFling(available: Velocity): Velocity {
                if (!moved) return Velocity.Zero
                moved = false
                dragEnd()
                return available
            }
        }
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            // Collapsed, the sheet is see-through so only the handle bar shows over the player.
            .background(
                Color(0xFF16161A).copy(alpha = openFraction),
                RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
            )
            .pointerInput(Unit) {
                detectVerticalDragGestures(
                    onDragEnd = { dragEnd() },
                    onDragCancel = { dragEnd() },
                ) { change, dragAmount ->
                    change.consume()
                    drag(dragAmount)
                }
            },
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(32.dp),
            // The bar sits high in the handle, clear of the page dots under it.
            contentAlignment = Alignment.TopCenter,
        ) {
            Box(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .size(width = 36.dp, height = 4.dp)
                    .background(Color.White.copy(alpha = 0.5f), CircleShape),
            )
        }
        // Fully collapsed, the content is left out: it would be off screen and transparent anyway.
        if (openFraction > 0f) Column(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = openFraction },
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "播放列表（${tracks.size}）",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = onClose) {
                    Icon(AppIcons.close, contentDescription = "关闭", tint = Color.White)
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
            ) {
                RepeatModeButton(RepeatMode.REPEAT_ALL, repeatMode, onRepeatModeChange)
                RepeatModeButton(RepeatMode.REPEAT_ONE, repeatMode, onRepeatModeChange)
                RepeatModeButton(RepeatMode.SHUFFLE, repeatMode, onRepeatModeChange)
            }
            LazyColumn(modifier = Modifier.weight(1f).nestedScroll(listToSheet)) {
                itemsIndexed(tracks) { index, track ->
                    QueueRow(
                        index = index,
                        track = track,
                        isCurrent = index == currentIndex,
                        isPlaying = isPlaying,
                        onClick = { onPlaylistClick(index) },
                    )
                }
            }
        }
    }
}

/** 播放模式按钮：当前模式白色并带浅色圆底，其余暗淡。 */
@Composable
private fun RepeatModeButton(
    mode: RepeatMode,
    current: RepeatMode,
    onRepeatModeChange: (RepeatMode) -> Unit,
) {
    val active = mode == current
    val (icon, label) = when (mode) {
        RepeatMode.REPEAT_ALL -> AppIcons.repeat to "列表循环"
        RepeatMode.REPEAT_ONE -> AppIcons.repeatOne to "单曲循环"
        RepeatMode.SHUFFLE -> AppIcons.shuffle to "随机播放"
    }
    IconButton(
        onClick = { onRepeatModeChange(mode) },
        modifier = Modifier
            .semantics { selected = active }
            .background(if (active) Color.White.copy(alpha = 0.15f) else Color.Transparent, CircleShape),
    ) {
        Icon(
            icon,
            contentDescription = label,
            tint = if (active) Color.White else Color.White.copy(alpha = 0.4f),
        )
    }
}

/** 曲目行：当前曲目以播放/暂停图标代替序号并加粗。 */
@Composable
private fun QueueRow(
    index: Int,
    track: Track,
    isCurrent: Boolean,
    isPlaying: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .semantics { selected = isCurrent }
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(modifier = Modifier.width(28.dp)) {
            if (isCurrent) {
                Icon(
                    if (isPlaying) AppIcons.volume else AppIcons.pause,
                    contentDescription = if (isPlaying) "正在播放" else "已暂停",
                    modifier = Modifier.size(16.dp),
                    tint = Color.White,
                )
            } else {
                Text(
                    text = "${index + 1}",
                    color = Color.White.copy(alpha = 0.5f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = track.title,
                color = Color.White,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = if (isCurrent) FontWeight.Bold else FontWeight.Normal,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = track.artist.ifBlank { "未知歌手" },
                color = Color.White.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodySmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
