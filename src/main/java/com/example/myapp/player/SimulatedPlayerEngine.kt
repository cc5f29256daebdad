/*
 * Simulates playback with no audio: a coroutine loop on Dispatchers.Default adds 250 ms to
 * positionMs every 250 ms while isPlaying holds, and at a track's end the repeat mode picks what
 * follows. Commands and ticks all write one MutableStateFlow, exposed read-only as state. Track
 * switching does nothing until setTracks supplies a non-empty list; release cancels the loop and
 * its scope.
 */
package com.example.myapp.player

import com.example.myapp.model.Track
import com.example.myapp.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SimulatedPlayerEngine : PlayerEngine {

    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * At most one progress loop runs at a time; startTicker checks this handle before launching.
     */
    private var ticker: Job? = null

    private var tracks: List<Track> = emptyList()

    override fun setTracks(tracks: List<Track>) {
        this.tracks = tracks
        AppLog.i("PlayerEngine", "setTracks：加载 ${tracks.size} 首曲目")
        if (tracks.isNotEmpty()) {
            val first = tracks.first()
            // Replaces the whole state, so repeat mode resets to REPEAT_ALL and playback is paused
            // at 0; an empty list leaves the old state in place.
            _state.update { PlaybackState(currentIndex = 0, durationMs = first.duration) }
        }
        // The loop starts even when paused and just idles until isPlaying becomes true.
        startTicker()
    }

    override fun play() {
        AppLog.i("PlayerEngine", "play")
        _state.update { it.copy(isPlaying = true) }
        startTicker()
    }

    override fun pause() {
        AppLog.i("PlayerEngine", "pause")
        _state.update { it.copy(isPlaying = false) }
    }

    override fun toggle() {
        if (_state.value.isPlaying) pause() else play()
    }

    override fun playAt(index: Int) {
        switchToIndex(index, autoPlay = true)
    }

    override fun seekTo(positionMs: Long) {
        // Clamps into the current track: with durationMs 3000, seekTo(5000) stores 3000 and
        // seekTo(-10) stores 0.
        _state.update { it.copy(positionMs = positionMs.coerceIn(0L, it.durationMs)) }
    }

    override fun skipToNext() {
        switchTo(+1)
    }

    override fun skipToPrevious() {
        switchTo(-1)
    }

    override fun setRepeatMode(mode: RepeatMode) {
        _state.update { it.copy(repeatMode = mode) }
    }

    override fun cycleRepeatMode() {
        val next = when (_state.value.repeatMode) {
            RepeatMode.REPEAT_ALL -> RepeatMode.REPEAT_ONE
            RepeatMode.REPEAT_ONE -> RepeatMode.SHUFFLE
            RepeatMode.SHUFFLE -> RepeatMode.REPEAT_ALL
        }
        setRepeatMode(next)
    }

    override fun release() {
        ticker?.cancel()
        scope.cancel()
    }

    private fun switchTo(delta: Int) {
        if (tracks.isEmpty()) return
        val count = tracks.size
        // Wraps around in both directions
        val next = (_state.value.currentIndex + delta + count) % count
        switchToIndex(next, autoPlay = _state.value.isPlaying)
    }

    private fun switchToIndex(index: Int, autoPlay: Boolean) {
        // Out-of-range indices, negative ones included, are ignored without changing state.
        if (tracks.isEmpty() || index !in tracks.indices) return
        val track = tracks[index]
        // Resets position to 0 and carries over only repeatMode from the old state.
        _state.update {
            PlaybackState(
                currentIndex = index,
                isPlaying = autoPlay,
                positionMs = 0L,
                durationMs = track.duration,
                repeatMode = it.repeatMode
            )
        }
    }

    private fun startTicker() {
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            while (isActive) {
                delay(PROGRESS_TICK_MS)
                _state.value.let { s ->
                    if (s.isPlaying) {
                        val newPos = s.positionMs + PROGRESS_TICK_MS
                        // durationMs 1000, positionMs 750: newPos 1000 ends the track (per repeat mode)
                        // instead of storing 1000.
                        if (s.durationMs > 0 && newPos >= s.durationMs) {
                            // REPEAT_ALL moves to the next track, wrapping from the last to the
                            // first and staying in the playing state; REPEAT_ONE rewinds the same
                            // track.
                            when (s.repeatMode) {
                                RepeatMode.REPEAT_ALL -> switchTo(+1)
                                RepeatMode.REPEAT_ONE -> _state.update { it.copy(positionMs = 0L) }
                                // Picks at random among the other indices; with one track that
                                // list is empty, randomOrNull returns null, and the current track
                                // restarts from 0.
                                RepeatMode.SHUFFLE -> switchToIndex((tracks.indices - s.currentIndex).randomOrNull() ?: s.currentIndex, autoPlay = true)
                            }
                        } else {
                            _state.update { it.copy(positionMs = it.positionMs + PROGRESS_TICK_MS) }
                        }
                    }
                }
            }
        }
    }

    private companion object {
        /**
         * Serves as both the delay between ticks and the position step, so simulated time keeps
         * pace with elapsed time.
         */
        const val PROGRESS_TICK_MS = 250L
    }
}
