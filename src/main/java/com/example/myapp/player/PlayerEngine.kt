/*
 * Contract for a player that holds a track list, publishes playback as a StateFlow of
 * PlaybackState, and takes transport, seek and repeat-mode commands.
 */
package com.example.myapp.player

import com.example.myapp.model.Track
import kotlinx.coroutines.flow.StateFlow

interface PlayerEngine {

    val state: StateFlow<PlaybackState>

    fun setTracks(tracks: List<Track>)
    fun play()
    fun pause()
    fun toggle()
    fun playAt(index: Int)
    fun seekTo(positionMs: Long)
    fun skipToNext()
    fun skipToPrevious()
    fun setRepeatMode(mode: RepeatMode)
    fun cycleRepeatMode()
    fun release()
}
