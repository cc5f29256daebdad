package com.example.myapp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.myapp.model.Track
import kotlinx.coroutines.flow.StateFlow

// PLACEHOLDER
@Composable
fun PlayerView(
    track: Track?,
    isPlaying: Boolean,
    position: StateFlow<Long>,
    duration: Long,
    accentColor: Color,
    onPlayPause: () -> Unit,
    onNext: () -> Unit,
    onPrevious: () -> Unit,
    modifier: Modifier = Modifier,
) {
}
