/*
 * Immutable snapshot of the player screen; currentTrack and duration are derived from the list and
 * index rather than stored.
 */
package com.example.myapp.viewmodel

import com.example.myapp.model.LyricLine
import com.example.myapp.model.Track
import com.example.myapp.player.RepeatMode

data class PlayerUiState(
    val tracks: List<Track> = emptyList(),
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val lyrics: List<LyricLine> = emptyList(),
    val showLyrics: Boolean = false,
    val repeatMode: RepeatMode = RepeatMode.REPEAT_ALL,
) {
    /**
     * getOrNull turns the default index -1, or any index outside tracks, into null, and duration
     * then falls back to 0.
     */
    val currentTrack: Track? get() = tracks.getOrNull(currentIndex)
    val duration: Long get() = currentTrack?.duration ?: 0L
}
