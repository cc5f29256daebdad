package com.example.myapp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.myapp.model.LyricLine
import com.example.myapp.util.LyricSettings
import kotlinx.coroutines.flow.StateFlow

// PLACEHOLDER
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
}
