package com.example.myapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myapp.model.LyricLine
import com.example.myapp.model.computeLongNoteMs
import com.example.myapp.model.hasRealWords
import com.example.myapp.util.LyricSettings
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// 间隔 ≥5 秒才算长间隔（前奏/间奏），显示等待行；更短的停顿只是换气，不插行。
private const val LONG_GAP_MS = 5_000L

/** 滚轮上的一行及其时间段：歌词行为行首到行尾，等待行为间隔的起止。 */
private class Slot(val row: WheelRow, val start: Long, val end: Long)

private fun buildSlots(lyrics: List<LyricLine>, duration: Long): List<Slot> = buildList {
    if (lyrics[0].timestamp >= LONG_GAP_MS) add(Slot(WheelRow.Waiting(WaitingKind.Intro), 0L, lyrics[0].timestamp))
    lyrics.forEachIndexed { i, line ->
        val next = lyrics.getOrNull(i + 1)
        val end = line.effectiveEndMs(next?.timestamp ?: duration)
        add(Slot(WheelRow.Line(i, line), line.timestamp, end))
        if (next != null && next.timestamp - end >= LONG_GAP_MS) {
            add(Slot(WheelRow.Waiting(WaitingKind.Interlude), end, next.timestamp))
        }
    }
}

/** 播放位置所在的行：最后一个已开始的行，位置在所有行之前时取第一行。 */
private fun rowAt(slots: List<Slot>, position: Long) = slots.indexOfLast { it.start <= position }.coerceAtLeast(0)

/**
 * 全屏歌词滚轮。滚轮位置以行为单位，跟随播放位置所在的行；竖向拖动可滚动，
 * 松手吸附到最近的行并跳到该行的起始时间。
 */
@Composable
fun LyricView(
    lyrics: List<LyricLine>,
    currentPosition: StateFlow<Long>,
    duration: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
    highlightColor: Color = Color.White,
    lyricSettings: LyricSettings = LyricSettings(),
) {
    if (lyrics.isEmpty()) {
        Box(modifier, contentAlignment = Alignment.Center) {
            Text("暂无歌词", color = Color.White.copy(alpha = 0.6f), fontSize = 16.sp)
        }
        return
    }
    val slots = remember(lyrics, duration) { buildSlots(lyrics, duration) }
    val position = currentPosition.collectAsState()
    val activeRow by remember(slots) { derivedStateOf { rowAt(slots, position.value) } }
    val wheel = remember(slots) { Animatable(activeRow.toFloat()) }
    var dragging by remember { mutableStateOf(false) }
    val seek by rememberUpdatedState(onSeek)
    val scope = rememberCoroutineScope()
    // 各行高度（像素），供拖动时把手指位移换算成行数
    val heights = remember(slots) { IntArray(slots.size) { 1 } }

    LaunchedEffect(slots, activeRow, dragging) {
        if (!dragging) animateWheelToRow(wheel, activeRow)
    }

    Layout(
        content = {
            slots.forEachIndexed { i, slot ->
                val distance = abs(i - activeRow)
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                        .then(
                            if (lyricSettings.blurEnabled && distance > 0) {
                                Modifier.blur((minOf(distance, 4) * lyricSettings.blurStrength).dp, BlurredEdgeTreatment.Unbounded)
                            } else {
                                Modifier
                            }
                        ),
                ) {
                    when (val row = slot.row) {
                        is WheelRow.Line -> LineRow(row.line, slot, i == activeRow, position, highlightColor, lyricSettings)
                        is WheelRow.Waiting -> WaitingRow(row.kind, slot, i == activeRow, position, highlightColor)
                    }
                }
            }
        },
        modifier = modifier
            .clipToBounds()
            .pointerInput(slots) {
                detectVerticalDragGestures(
                    onDragStart = { dragging = true },
                    onDragEnd = {
                        scope.launch {
                            val target = wheel.value.roundToInt().coerceIn(slots.indices)
                            animateWheelToSnapped(wheel, target.toFloat())
                            seek(slots[target].start)
                            // 等播放位置到达目标行再恢复跟随，避免滚轮先弹回旧行
                            withTimeoutOrNull(1_000) { currentPosition.first { rowAt(slots, it) == target } }
                            dragging = false
                        }
                    },
                    onDragCancel = { dragging = false },
                ) { change, dragAmount ->
                    change.consume()
                    val rowHeight = heights[wheel.value.roundToInt().coerceIn(slots.indices)]
                    val next = (wheel.value - dragAmount / rowHeight).coerceIn(0f, slots.lastIndex.toFloat())
                    scope.launch { snapWheelPosition(wheel, next) }
                }
            },
    ) { measurables, constraints ->
        val placeables = measurables.map { it.measure(constraints.copy(minHeight = 0, maxHeight = Constraints.Infinity)) }
        placeables.forEachIndexed { i, p -> heights[i] = p.height.coerceAtLeast(1) }
        val tops = placeables.runningFold(0) { top, p -> top + p.height }
        fun centre(i: Int) = tops[i] + placeables[i].height / 2f
        // 滚轮位置落在两行之间时，在两行中心之间插值
        val wheelRow = wheel.value.coerceIn(0f, slots.lastIndex.toFloat())
        val low = wheelRow.toInt()
        val high = minOf(low + 1, slots.lastIndex)
        val wheelY = centre(low) + (centre(high) - centre(low)) * (wheelRow - low)
        // verticalPadding 每一档移动 4dp
        val anchor = constraints.maxHeight / 2f + lyricSettings.verticalPadding * 4.dp.toPx()
        layout(constraints.maxWidth, constraints.maxHeight) {
            placeables.forEachIndexed { i, p -> p.place(0, (anchor - wheelY + tops[i]).roundToInt()) }
        }
    }
}

@Composable
private fun LineRow(
    line: LyricLine,
    slot: Slot,
    active: Boolean,
    position: State<Long>,
    highlightColor: Color,
    settings: LyricSettings,
) {
    val dim = Color.White.copy(alpha = 0.45f)
    val words = remember(line, slot.end) {
        if (hasRealWords(line)) line.words else line.copy(words = emptyList()).splitWords(line.timestamp, slot.end)
    }
    val longNoteMs = remember(words) { computeLongNoteMs(words) }
    val text = if (active && settings.wordByWord && words.isNotEmpty()) {
        // 逐词点亮：每个词从开始时刻起，用 longNoteMs 缓入到高亮色
        val pos = position.value
        buildAnnotatedString {
            append(line.text)
            addStyle(SpanStyle(color = dim), 0, line.text.length)
            var from = 0
            words.forEach { w ->
                val at = line.text.indexOf(w.text, from)
                if (at < 0) return@forEach
                val fill = FastOutSlowInEasing.transform(((pos - w.startMs).toFloat() / longNoteMs).coerceIn(0f, 1f))
                addStyle(SpanStyle(color = lerp(dim, highlightColor, fill)), at, at + w.text.length)
                from = at + w.text.length
            }
        }
    } else {
        buildAnnotatedString { append(line.text) }
    }
    val end = line.singer == 1
    Column(
        Modifier.fillMaxWidth(),
        horizontalAlignment = if (end) Alignment.End else Alignment.Start,
    ) {
        val align = if (end) TextAlign.End else TextAlign.Start
        Text(
            text,
            color = if (active) highlightColor else dim,
            fontSize = (if (line.isBackground) 15 else 20).sp * settings.lyricSize,
            fontWeight = FontWeight.Bold,
            textAlign = align,
        )
        if (line.transliteration.isNotBlank()) {
            Text(line.transliteration, color = dim, fontSize = 11.sp * settings.lyricSize, textAlign = align)
        }
        if (settings.showTranslation && line.translation.isNotBlank()) {
            Text(line.translation, color = dim, fontSize = 13.sp * settings.translationSize, textAlign = align)
        }
    }
}

/** 等待行：三个圆点随间隔进度依次点亮。 */
@Composable
private fun WaitingRow(
    kind: WaitingKind,
    slot: Slot,
    active: Boolean,
    position: State<Long>,
    highlightColor: Color,
) {
    val progress = if (active && slot.end > slot.start) {
        ((position.value - slot.start).toFloat() / (slot.end - slot.start)).coerceIn(0f, 1f)
    } else {
        0f
    }
    Row(
        Modifier
            .padding(vertical = 8.dp)
            .semantics { contentDescription = if (kind == WaitingKind.Intro) "前奏" else "间奏" },
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        repeat(3) { i ->
            val lit = (progress * 3 - i).coerceIn(0f, 1f)
            Box(Modifier.size(10.dp).background(lerp(Color.White.copy(alpha = 0.3f), highlightColor, lit), CircleShape))
        }
    }
}
