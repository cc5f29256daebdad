/*
 * Immutable playback snapshot; index -1 is the default before any track is chosen.
 */
package com.example.myapp.player

data class PlaybackState(
    val currentIndex: Int = -1,
    val isPlaying: Boolean = false,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val repeatMode: RepeatMode = RepeatMode.REPEAT_ALL
)
