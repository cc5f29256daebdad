/*
 * Drives a single MediaPlayer over a track list and publishes its status through a StateFlow. It
 * mirrors that status into a MediaSession and a foreground-service media notification, and
 * persists the current track and position in SharedPreferences so a later setTracks call can
 * resume. init must run first: it stores the application context, opens the preferences and
 * creates the session, and without it nothing is saved or restored and no service starts. Every
 * track change goes through switchTo, which releases the old player, prepares a new one
 * asynchronously and uses playerVersion to drop callbacks from replaced players. A ticker
 * coroutine polls the position every 50 ms, and PlaybackService reports its lifecycle through
 * onServiceStarted and onServiceDestroyed.
 */
package com.example.myapp.player

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.drawable.Icon
import android.media.MediaMetadata
import android.media.MediaPlayer
import android.media.session.MediaSession
import android.os.Build

import com.example.myapp.MainActivity
import com.example.myapp.R
import com.example.myapp.data.AlbumArt
import com.example.myapp.model.Track
import com.example.myapp.util.AppLog

import kotlin.random.Random

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 播放控制器：含前台服务通知、断点续播
 */
object PlaybackController : PlayerEngine {
    /**
     * Holds the index, playing flag, position, duration and repeat mode; outside code only gets
     * the read-only view below.
     */
    private val _state = MutableStateFlow(PlaybackState())
    override val state: StateFlow<PlaybackState> = _state.asStateFlow()

    /**
     * currentIndex in the state indexes into this list, so a new list changes which song that
     * index means until switchTo runs.
     */
    private var tracks: List<Track> = emptyList()
    /**
     * Null until init; ensureService, ensureChannel, ensureSession and artwork loading all return
     * early while it is null.
     */
    private var appContext: Context? = null

    private const val CHANNEL_ID = "playback_channel"
    /**
     * Used by both startForeground and the later notify calls, so each update replaces the same
     * notification.
     */
    private const val NOTIFICATION_ID = 1

    /**
     * saveProgress writes these keys and setTracks reads them. Both id and path are kept, so a
     * restore can fall back to the id when no path matches.
     */
    private const val PREFS_NAME = "playback_progress"
    private const val KEY_TRACK_ID = "last_track_id"
    private const val KEY_TRACK_PATH = "last_track_path"
    private const val KEY_POSITION = "last_position"
    private const val KEY_WAS_PLAYING = "last_was_playing"

    private var prefs: SharedPreferences? = null
    private var player: MediaPlayer? = null
    /**
     * Incremented by each switchTo. Listeners capture the value when they are created and ignore
     * events once it has moved on. For example, a version-3 player that finishes preparing after a
     * skip has already made version 4 does nothing.
     */
    private var playerVersion: Long = 0L
    /**
     * startTicker reuses this job while it is active, so at most one poll loop runs.
     */
    private var ticker: Job? = null
    /**
     * SupervisorJob keeps one failed launch (ticker or notification update) from cancelling the
     * others, and uncaught exceptions are only logged. After release cancels this scope, new
     * launches do not run.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default +
            CoroutineExceptionHandler { _, ex -> AppLog.e("PlaybackController", "协程未捕获异常", ex) }
    )

    private var session: MediaSession? = null
    private var service: PlaybackService? = null

    /**
     * Null for an empty list or an out-of-range index, which turns saveProgress and metadata
     * updates into no-ops.
     */
    private val track: Track?
        get() = tracks.getOrNull(_state.value.currentIndex)

    /**
     * Only the first call does work, while appContext is still null; later calls with any context
     * change nothing.
     */
    fun init(context: Context) {
        if (appContext == null) {
            appContext = context.applicationContext
            prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ensureSession()
            AppLog.i("PlaybackController", "播放控制器已初始化")
        }
    }

    /**
     * Saved values are read before switchTo, whose own saveProgress would overwrite them with the
     * track at the old index in the new list. The path match is tried first, then the id match.
     * For example, if no path matches but id 42 sits at index 3, index 3 resumes at the saved
     * position and playing flag. With no match, the first track loads paused at 0, and an empty
     * list only resets the published state.
     */
    override fun setTracks(tracks: List<Track>) {
        this.tracks = tracks
        AppLog.i("PlaybackController", "setTracks：${tracks.size} 首")
        if (tracks.isNotEmpty()) {
            val savedId = prefs?.getLong(KEY_TRACK_ID, -1L) ?: -1L
            val savedPath = prefs?.getString(KEY_TRACK_PATH, null)
            val savedPos = prefs?.getLong(KEY_POSITION, 0L) ?: 0L
            val wasPlaying = prefs?.getBoolean(KEY_WAS_PLAYING, false) ?: false
            val index = tracks.indexOfFirst { it.path == savedPath }
                .takeIf { it >= 0 } ?: tracks.indexOfFirst { it.id == savedId }
            if (index >= 0) {
                switchTo(index, wasPlaying, savedPos)
                AppLog.i("PlaybackController", "恢复进度：${tracks[index].title} @ $savedPos ms，播放=$wasPlaying")
            } else switchTo(0, false, 0)
        } else _state.value = PlaybackState()
    }

    /**
     * Resumes in place if a player exists and the index is in range. Otherwise, for example after
     * a failed load left the player null, it reloads the current index clamped to at least 0 with
     * autoPlay. A start failure returns before the state changes, so isPlaying stays false.
     */
    override fun play() {
        if (tracks.isEmpty()) return
        val p = player
        val valid = p != null && tracks.isNotEmpty() &&
                _state.value.currentIndex >= 0 && _state.value.currentIndex < tracks.size
        if (valid) {
            try { p?.start() } catch (t: Throwable) { AppLog.e("PlaybackController", "播放失败", t); return }
            ensureService()
            _state.update { it.copy(isPlaying = true) }
            startTicker()
            updateSessionAndNotification()
        } else switchTo(_state.value.currentIndex.coerceAtLeast(0), true)
    }

    /**
     * The state is marked paused even if MediaPlayer.pause throws, and then saved, so the stored
     * playing flag becomes false.
     */
    override fun pause() {
        try { player?.pause() } catch (t: Throwable) { AppLog.w("PlaybackController", "暂停失败 ${t.message}") }
        _state.update { it.copy(isPlaying = false) }
        saveProgress()
        updateSessionAndNotification()
    }

    override fun toggle() { if (_state.value.isPlaying) pause() else play() }

    /**
     * Always starts playback, unlike skipping, which keeps the current playing flag.
     */
    override fun playAt(index: Int) { saveProgress(); switchTo(index, true) }

    /**
     * Only the state's position is clamped at 0; the player receives the raw value truncated to
     * Int milliseconds.
     */
    override fun seekTo(positionMs: Long) {
        try { player?.seekTo(positionMs.toInt()) } catch (t: Throwable) { AppLog.w("PlaybackController", "seek 失败 ${t.message}") }
        _state.update { it.copy(positionMs = positionMs.coerceAtLeast(0)) }
        saveProgress()
        updateSessionAndNotification()
    }

    override fun skipToNext() { switchByDelta(+1) }
    override fun skipToPrevious() { switchByDelta(-1) }

    override fun setRepeatMode(mode: RepeatMode) {
        _state.update { it.copy(repeatMode = mode) }
        AppLog.i("PlaybackController", "播放模式：$mode")
        updateSessionAndNotification()
    }

    /**
     * Cycles REPEAT_ALL to REPEAT_ONE to SHUFFLE and back to REPEAT_ALL.
     */
    override fun cycleRepeatMode() {
        val next = when (_state.value.repeatMode) {
            RepeatMode.REPEAT_ALL -> RepeatMode.REPEAT_ONE
            RepeatMode.REPEAT_ONE -> RepeatMode.SHUFFLE
            RepeatMode.SHUFFLE -> RepeatMode.REPEAT_ALL
        }
        setRepeatMode(next)
    }

    /**
     * Progress is saved while the track and state are still valid, then the foreground service is
     * dropped and the player freed. Coroutines and the session are stopped last, and after
     * scope.cancel no ticker or notification update can be launched again.
     */
    override fun release() {
        AppLog.i("PlaybackController", "release")
        saveProgress()
        stopService()
        releasePlayer()
        ticker?.cancel(); scope.cancel()
        session?.release(); session = null
    }

    /**
     * Runs once the service is up and builds the notification synchronously, without artwork.
     * ensureChannel runs first because, on O and later, the builder refers to the channel by
     * CHANNEL_ID.
     */
    fun onServiceStarted(svc: PlaybackService) {
        service = svc
        ensureChannel()
        ensureSession()
        svc.startForeground(NOTIFICATION_ID, buildNotification(svc))
        AppLog.i("PlaybackController", "前台服务已启动")
    }

    /**
     * The identity check stops a late destroy callback from an older service instance from
     * clearing the current one.
     */
    fun onServiceDestroyed(svc: PlaybackService) {
        if (service === svc) service = null
    }

    private fun stopService() {
        service?.stopForeground(Service.STOP_FOREGROUND_REMOVE)
        service?.stopSelf()
        service = null
    }

    /**
     * Adding tracks.size before the modulo keeps the result non-negative: with 5 tracks at index
     * 0, delta -1 gives (0 - 1 + 5) % 5 = 4.
     */
    private fun switchByDelta(delta: Int) {
        if (tracks.isEmpty()) return
        saveProgress()
        val next = (_state.value.currentIndex + delta + tracks.size) % tracks.size
        val auto = _state.value.isPlaying
        switchTo(next, auto)
    }

    /**
     * Only reached from the completion listener of the current player version.
     */
    private fun onTrackCompleted() {
        if (tracks.isEmpty()) return
        when (_state.value.repeatMode) {
            RepeatMode.REPEAT_ALL -> switchTo((_state.value.currentIndex + 1) % tracks.size, true)
            // Reuses the same prepared player: seekTo(0) followed by play resumes it without
            // reloading the file.
            RepeatMode.REPEAT_ONE -> { seekTo(0); play() }
            RepeatMode.SHUFFLE -> {
                val current = _state.value.currentIndex
                var next = 0
                // With more than one track it redraws until the pick differs from the current one.
                // With one track, next stays 0 and that track replays.
                if (tracks.size > 1) { do { next = Random.nextInt(tracks.size) } while (next == current) }
                switchTo(next, true)
            }
        }
    }

    /**
     * An out-of-range index is ignored with no state change. The outgoing progress is saved before
     * the player is released. State is published twice: at once with the requested index and
     * position, and again in onPrepared with the duration and the position actually reached.
     */
    private fun switchTo(index: Int, autoPlay: Boolean, seekPosition: Long = 0L) {
        if (tracks.isEmpty() || index < 0 || index >= tracks.size) return
        val track = tracks[index]
        saveProgress()
        releasePlayer()
        val currentVersion = ++playerVersion
        val mp = MediaPlayer().apply {
            setOnPreparedListener { p ->
                if (playerVersion != currentVersion) return@setOnPreparedListener
                // A seek happens only for a positive saved position, and a failing seek falls back
                // to 0 so the state matches the player.
                val safePos = seekPosition.coerceAtLeast(0)
                val actualPos = if (safePos > 0) {
                    try { p.seekTo(safePos.toInt()); safePos } catch (t: Throwable) { AppLog.w("PlaybackController", "恢复进度 seek 失败 ${t.message}"); 0L }
                } else 0L
                // MediaPlayer.duration can be negative when unknown, so it is clamped to 0.
                _state.update { it.copy(currentIndex = index, isPlaying = autoPlay, positionMs = actualPos, durationMs = p.duration.coerceAtLeast(0).toLong()) }
                if (autoPlay) { try { p.start() } catch (t: Throwable) { AppLog.e("PlaybackController", "开始播放失败", t) } }
                startTicker(); updateSessionAndNotification()
            }
            setOnCompletionListener { if (playerVersion == currentVersion) onTrackCompleted() }
            // Returning false marks the error as unhandled, so MediaPlayer then calls the
            // completion listener, which advances per the repeat mode.
            setOnErrorListener { _, what, extra -> AppLog.e("PlaybackController", "MediaPlayer 错误 what=$what extra=$extra"); false }
            // Inside apply, release() is the new MediaPlayer's own release. The return then leaves
            // switchTo with player null and the failed track shown as paused.
            try { setDataSource(track.path); prepareAsync() } catch (t: Throwable) {
                AppLog.e("PlaybackController", "加载音频失败：${track.title}", t); release()
                _state.update { it.copy(currentIndex = index, isPlaying = false, positionMs = 0L) }
                updateSessionAndNotification(); return
            }
        }
        player = mp
        // Published before preparation finishes so observers see the new index at once; durationMs
        // keeps its previous value until onPrepared sets it.
        _state.update { it.copy(currentIndex = index, isPlaying = autoPlay, positionMs = seekPosition.coerceAtLeast(0)) }
        // Only automatic playback asks for the foreground service; a track loaded paused does not
        // start it.
        if (autoPlay) ensureService()
        updateSessionAndNotification()
        AppLog.i("PlaybackController", "切换曲目：${track.title}")
    }

    /**
     * Each call is wrapped separately, so a stop failure does not skip release, and the field is
     * cleared either way.
     */
    private fun releasePlayer() { try { player?.stop() } catch (_: Exception) {}; try { player?.release() } catch (_: Exception) {}; player = null }

    /** 进度轮询协程，播放器操作的异常都被捕获 */
    private fun startTicker() {
        // Returns if a poll loop already runs. The loop updates the position only while both the
        // state and the player report playing. It saves at most once per 5000 ms, and because
        // lastSave starts at 0, the first playing tick saves at once.
        if (ticker?.isActive == true) return
        ticker = scope.launch {
            var lastSave = 0L
            // 该协程内部仅调用 try-catch 包裹的 player 操作
            while (isActive) {
                delay(50)
                val p = player
                if (p != null) {
                    try {
                        if (_state.value.isPlaying && p.isPlaying) {
                            _state.update { it.copy(positionMs = p.currentPosition.toLong()) }
                            val now = System.currentTimeMillis()
                            if (now - lastSave > 5000L) { lastSave = now; saveProgress() }
                        }
                    } catch (t: Throwable) {
                        // MediaPlayer 可能在异常状态，忽略
                    }
                }
            }
        }
    }

    /**
     * Writes the track at currentIndex with the state's position and playing flag, and does
     * nothing when there is no current track. SharedPreferences.apply commits asynchronously.
     */
    internal fun saveProgress() {
        val t = track ?: return
        val pos = _state.value.positionMs
        val wasPlaying = _state.value.isPlaying
        try {
            prefs?.edit()
                ?.putLong(KEY_TRACK_ID, t.id)
                ?.putString(KEY_TRACK_PATH, t.path)
                ?.putLong(KEY_POSITION, pos)
                ?.putBoolean(KEY_WAS_PLAYING, wasPlaying)
                ?.apply()
        } catch (t: Throwable) {
            AppLog.w("PlaybackController", "保存进度失败 ${t.message}")
        }
    }

    /**
     * On O and later, startForegroundService obliges the service to call startForeground, which
     * onServiceStarted does. Failures are only logged.
     */
    private fun ensureService() {
        val ctx = appContext ?: return
        val intent = Intent(ctx, PlaybackService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent)
            else ctx.startService(intent)
        } catch (t: Throwable) {
            AppLog.e("PlaybackController", "启动前台服务失败", t)
        }
    }

    /**
     * Creating an existing channel again is allowed, so this can run on every service start.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ctx = appContext ?: return
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ch = NotificationChannel(CHANNEL_ID, "播放控制", NotificationManager.IMPORTANCE_LOW).apply {
            description = "后台播放与媒体通知"; setShowBadge(false)
        }
        nm.createNotificationChannel(ch)
    }

    /**
     * Transport controls from outside the app map onto the same public methods as the UI, and
     * onStop only pauses.
     */
    private fun ensureSession() {
        val ctx = appContext ?: return
        if (session != null) return
        session = MediaSession(ctx, "MusicSession").apply {
            setCallback(object : MediaSession.Callback() {
                override fun onPlay() = play(); override fun onPause() = pause()
                override fun onSkipToNext() = skipToNext()
                override fun onSkipToPrevious() = skipToPrevious()
                override fun onSeekTo(pos: Long) = seekTo(pos)
                override fun onStop() = pause()
            })
            isActive = true
        }
    }

    /**
     * The session playback state is set synchronously. Metadata and the notification are built in
     * a coroutine on Dispatchers.Default, so album art loading stays off the caller's thread. The
     * notification is re-posted only while a service is attached. The metadata duration comes from
     * the Track, not the player.
     */
    private fun updateSessionAndNotification() {
        val st = _state.value; val t = track
        session?.setPlaybackState(
            android.media.session.PlaybackState.Builder()
                .setActions(
                    android.media.session.PlaybackState.ACTION_PLAY or
                        android.media.session.PlaybackState.ACTION_PAUSE or
                        android.media.session.PlaybackState.ACTION_PLAY_PAUSE or
                        android.media.session.PlaybackState.ACTION_SKIP_TO_NEXT or
                        android.media.session.PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        android.media.session.PlaybackState.ACTION_SEEK_TO
                )
                .setState(
                    if (st.isPlaying) android.media.session.PlaybackState.STATE_PLAYING
                    else android.media.session.PlaybackState.STATE_PAUSED,
                    st.positionMs, 1f
                ).build()
        )
        if (t != null) {
            scope.launch {
                try {
                    val art = appContext?.let { AlbumArt.loadBitmap(it, t) }
                    val metaBuilder = MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, t.title)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, t.artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, t.album)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, t.duration)
                    art?.let { metaBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, it) }
                    session?.setMetadata(metaBuilder.build())
                    val svc = service ?: return@launch
                    val nm = appContext?.getSystemService(NotificationManager::class.java)
                    nm?.notify(NOTIFICATION_ID, buildNotification(svc, art))
                } catch (t: Throwable) {
                    AppLog.e("PlaybackController", "更新通知失败", t)
                }
            }
        }
    }

    /**
     * setOngoing follows the playing flag, so the notification can be swiped away only while
     * paused.
     */
    internal fun buildNotification(svc: PlaybackService, largeIcon: Bitmap? = null): Notification {
        val t = track; val playing = _state.value.isPlaying
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(svc, CHANNEL_ID) else Notification.Builder(svc)
        val contentIntent = PendingIntent.getActivity(
            svc, 0, Intent(svc, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(t?.title ?: "未在播放")
            .setContentText(t?.artist ?: "")
            .setContentIntent(contentIntent)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setOngoing(playing)
            .setShowWhen(false)
        largeIcon?.let { builder.setLargeIcon(it) }
        // Indices 0, 1 and 2 refer to the three actions in the order they are added below:
        // previous, toggle, next.
        builder.setStyle(Notification.MediaStyle()
            .setMediaSession(session?.sessionToken)
            .setShowActionsInCompactView(0, 1, 2))
        builder.addAction(Notification.Action.Builder(
            Icon.createWithResource(svc, R.drawable.ic_skip_previous), "上一首", serviceAction(svc, PlaybackService.ACTION_PREV)
        ).build())
        builder.addAction(Notification.Action.Builder(
            Icon.createWithResource(svc, if (playing) R.drawable.ic_pause else R.drawable.ic_play),
            if (playing) "暂停" else "播放", serviceAction(svc, PlaybackService.ACTION_TOGGLE)
        ).build())
        builder.addAction(Notification.Action.Builder(
            Icon.createWithResource(svc, R.drawable.ic_skip_next), "下一首", serviceAction(svc, PlaybackService.ACTION_NEXT)
        ).build())
        return builder.build()
    }

    /**
     * Builds the PendingIntent that delivers an action string to PlaybackService, taking its
     * request code from the string's hashCode.
     */
    private fun serviceAction(svc: PlaybackService, action: String): PendingIntent =
        PendingIntent.getService(svc, action.hashCode(),
            Intent(svc, PlaybackService::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
}
