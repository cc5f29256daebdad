package com.example.myapp.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.example.myapp.model.Track
import com.example.myapp.player.RepeatMode

// PLACEHOLDER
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
}
