/*
 * Bridges a PlayerEngine to UI state: the constructor hands the initial tracks to the engine and
 * starts collecting engine.state on a background scope. Every emission pushes its position into a
 * separate flow. When the index differs from the last one seen, lyrics are loaded and index, play
 * flag and repeat mode are copied into uiState; otherwise only the play flag and repeat mode are
 * copied, and only if they changed. Control calls go straight to the engine, so uiState follows
 * them only once the engine emits, while tracks and showLyrics are set here directly. Collection
 * lasts until release or onCleared cancels the scope.
 */
package com.example.myapp.viewmodel

import androidx.lifecycle.ViewModel
import com.example.myapp.data.LyricRepository
import com.example.myapp.model.LyricLine
import com.example.myapp.model.Track
import com.example.myapp.player.PlaybackController
import com.example.myapp.player.PlayerEngine
import com.example.myapp.player.RepeatMode
import com.example.myapp.util.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * 主要 ViewModel —— 管理播放源、歌词、选中状态。
 *
 * 播放引擎通过 [PlayerEngine] 接口可替换，默认使用 [PlaybackController]。
 */
class PlayerViewModel(
    private val engine: PlayerEngine = PlaybackController,
    initialTracks: List<Track> = emptyList(),
) : ViewModel() {

    /**
     * Starts at currentIndex -1, so there is no current track until the engine reports one.
     */
    private val _uiState = MutableStateFlow(
        PlayerUiState(tracks = initialTracks)
    )
    val uiState: StateFlow<PlayerUiState> = _uiState.asStateFlow()

    // 播放位置独立 state，避免位置变化时重建主状态
    private val _position = MutableStateFlow(0L)
    /**
     * Updated on every engine emission, including ones where nothing else changed.
     */
    val position: StateFlow<Long> = _position.asStateFlow()

    // SupervisorJob：collect 异常不会冒泡终止 scope
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    init {
        AppLog.i("PlayerViewModel", "初始化：${initialTracks.size} 首歌曲")
        engine.setTracks(initialTracks)

        // Emissions are handled one at a time on Dispatchers.Default, so loadLyrics runs inline
        // here and the next emission waits until it returns.
        scope.launch {
            // Begins at -1, so the first emission with index 0 counts as a track change and loads
            // lyrics; an engine that first reports -1 loads nothing.
            var lastIndex = _uiState.value.currentIndex
            engine.state.collect { playback ->
                try {
                    // 位置单独推送，不影响依赖 UI 的 StateFlow 稳定性
                    _position.value = playback.positionMs

                    // 切歌时才加载歌词
                    val isTrackChanged = lastIndex != playback.currentIndex
                    lastIndex = playback.currentIndex
                    if (isTrackChanged) {
                        // The index is resolved against the list held in uiState, which must match
                        // the engine's list; an out-of-range index gives null and therefore no
                        // lyrics.
                        val currentTrack = _uiState.value.tracks.getOrNull(playback.currentIndex)
                        val lyrics = loadLyrics(currentTrack)
                        _uiState.update { current ->
                            current.copy(
                                currentIndex = playback.currentIndex,
                                isPlaying = playback.isPlaying,
                                lyrics = lyrics,
                                repeatMode = playback.repeatMode,
                            )
                        }
                    } else {
                        val current = _uiState.value
                        // Skips the copy on position-only emissions, which are the most frequent.
                        if (current.isPlaying != playback.isPlaying || current.repeatMode != playback.repeatMode) {
                            _uiState.update { state ->
                                state.copy(
                                    isPlaying = playback.isPlaying,
                                    repeatMode = playback.repeatMode,
                                )
                            }
                        }
                    }
                } catch (t: Throwable) {
                    // A failure in one emission is logged and collection continues with the next.
                    AppLog.e("PlayerViewModel", "状态收集异常", t)
                }
            }
        }
    }

    // ---- 播放源管理 ----

    fun loadTracks(list: List<Track>) {
        AppLog.i("PlayerViewModel", "loadTracks：${list.size} 首")
        // The list goes into uiState before the engine gets it, so a track change the engine
        // reports can already be looked up here.
        _uiState.update { it.copy(tracks = list) }
        engine.setTracks(list)
    }

    // ---- 播放控制委托给引擎 ----

    fun play() = engine.play()
    fun pause() = engine.pause()
    fun togglePlay() = engine.toggle()
    fun seekTo(position: Long) = engine.seekTo(position)
    fun skipToNext() = engine.skipToNext()
    fun skipToPrevious() = engine.skipToPrevious()
    /**
     * currentIndex in uiState follows only when the engine emits the new index.
     */
    fun selectTrack(index: Int) = engine.playAt(index)
    fun cycleRepeatMode() = engine.cycleRepeatMode()
    fun setRepeatMode(mode: RepeatMode) = engine.setRepeatMode(mode)

    // ---- 歌词面板 ----

    fun toggleLyrics() {
        // Only visibility changes; lyrics are still loaded on every track change.
        _uiState.update { it.copy(showLyrics = !it.showLyrics) }
    }

    // ---- 歌词加载：委托给 LyricRepository（数据层）----

    /**
     * 交由 [LyricRepository] 加载歌词；没有歌曲时返回空列表。
     */
    internal fun loadLyrics(track: Track?): List<LyricLine> {
        if (track == null) return emptyList()
        return LyricRepository.loadFor(track)
    }

    /** 释放资源 */
    fun release() {
        scope.cancel()
    }

    override fun onCleared() {
        // Both this and release cancel the same scope, after which uiState stops following the
        // engine.
        scope.cancel()
        super.onCleared()
    }
}
