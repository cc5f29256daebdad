/*
 * Builds the single top-level screen: a full-size player area, an animated stack of library and
 * settings pages, a draggable queue sheet and a full-screen lyrics overlay, drawn in that order.
 * One PlayerViewModel created here holds playback state. Its uiState flows down to every layer,
 * and their callbacks either call back into it or change local Compose state such as currentPage,
 * favorites and the sheet offset. Tracks load once on first composition: held permissions start a
 * background scan, otherwise a request dialog decides, and a refusal or an empty scan falls back
 * to sample tracks. Back presses and right swipes share one navigateBack ladder.
 */
package com.example.myapp.ui.screens

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.IntOffset
import androidx.core.content.ContextCompat
import com.example.myapp.data.TrackRepository
import com.example.myapp.ui.components.FlowingBackground
import com.example.myapp.ui.components.LyricView
import com.example.myapp.ui.components.PageIndicatorBar
import com.example.myapp.ui.components.PlayerView
import com.example.myapp.ui.components.WatchFunctionBar
import com.example.myapp.ui.components.rememberCurrentTime
import com.example.myapp.ui.components.rememberDominantColor
import com.example.myapp.ui.util.rememberScreenSize
import com.example.myapp.util.FavoritesStore
import com.example.myapp.util.FlowSettingsStore
import com.example.myapp.util.LyricSettingsStore
import com.example.myapp.viewmodel.PlayerViewModel
import com.example.myapp.viewmodel.SampleData
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds all screen state. The view model, sheetOffset, favorites and the two settings objects are
 * kept with remember, so they last across recomposition but not configuration changes. currentPage
 * and the selected album and artist names use rememberSaveable and do survive such changes.
 */
@Composable
fun MainScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once with an empty list; real tracks arrive later through loadTracks from the
    // permission flow below.
    val viewModel = remember { PlayerViewModel(initialTracks = emptyList()) }
    // Keyed on a view model that never changes, so the release call runs only when MainScreen
    // leaves composition.
    DisposableEffect(viewModel) {
        onDispose { viewModel.release() }
    }
    // Each new uiState emission recomposes its readers; the playback position is read from
    // viewModel.position instead and is not part of this snapshot.
    val state by viewModel.uiState.collectAsState()
    var currentPage by rememberSaveable { mutableStateOf(WatchPage.MAIN) }
    // One accent colour derived from the current track, shared by the player, the lyric highlight
    // and the flowing background.
    val baseColor = rememberDominantColor(state.currentTrack)
    // Favorite track ids, loaded once from storage; the favorite button replaces this set and
    // saves it in the same step, so memory and storage stay in step.
    var favorites by remember { mutableStateOf(FavoritesStore.load(context)) }
    // False both when there is no current track and when its id is absent, since null == true is
    // false.
    val currentFavorite = state.currentTrack?.id?.let { favorites.contains(it) } == true
    // Recomputed only when the track list changes. Blank album names are merged under one
    // placeholder, so tracks with albums "A", "" and "A" give group A with count 2 and the
    // placeholder group with count 1, sorted by name.
    val albums = remember(state.tracks) {
        state.tracks.groupBy { it.album.ifBlank { "未知专辑" } }
            .map { AlbumGroup(it.key, it.value.size) }
            .sortedBy { it.name }
    }
    // Same grouping for artists; the LIBRARY_ARTIST_SONGS filter must use the identical
    // placeholder, or tracks with a blank artist could not be found again.
    val artists = remember(state.tracks) {
        state.tracks.groupBy { it.artist.ifBlank { "未知歌手" } }
            .map { ArtistGroup(it.key, it.value.size) }
            .sortedBy { it.name }
    }
    // Group key of the clicked album, possibly the placeholder; null until an album is picked,
    // read by the LIBRARY_ALBUM_SONGS page.
    var selectedAlbum by rememberSaveable { mutableStateOf<String?>(null) }
    var selectedArtist by rememberSaveable { mutableStateOf<String?>(null) }
    var lyricSettings by remember { mutableStateOf(LyricSettingsStore.load(context)) }
    var flowSettings by remember { mutableStateOf(FlowSettingsStore.load(context)) }
    // Running totals of one drag on the player area; at drag end they decide whether the gesture
    // was vertical (sheet) or horizontal (lyrics), and both go back to zero after every drag.
    var dragAccumX by remember { mutableFloatStateOf(0f) }
    var dragAccumY by remember { mutableFloatStateOf(0f) }
    // Passed as the state holder itself, not a delegated value, so the lyric gesture code it is
    // handed to can read and update the same accumulator across events.
    val flingAccumX = remember { mutableFloatStateOf(0f) }
    // Minimum travel for a swipe: 64 dp in pixels, e.g. 128 px at a density of 2.
    val swipeThreshold = with(LocalDensity.current) { 64.dp.toPx() }
    val screenSize = rememberScreenSize()
    val sheetHandleHeight = 32.dp
    // The sheet is as tall as the screen; collapsed, it is pushed down by its full height minus
    // the 32 dp handle, so only the handle stays on screen.
    val sheetCollapsedHeight = screenSize.heightDp.dp
    val sheetExpandedOffset = 0f
    // Example: a 200 dp tall screen at density 2 gives 400 px - 64 px = 336 px collapsed offset,
    // against 0 when fully expanded.
    val sheetCollapsedOffset = with(LocalDensity.current) {
        sheetCollapsedHeight.toPx() - sheetHandleHeight.toPx()
    }
    // Vertical offset of the queue sheet in pixels, starting collapsed; drags snap it and releases
    // animate it, always within 0 to sheetCollapsedOffset.
    val sheetOffset = remember { Animatable(sheetCollapsedOffset) }
    // The queue counts as open once the sheet is past halfway; with a 336 px range, any offset
    // below 168 px.
    val queueVisible = sheetOffset.value < (sheetCollapsedOffset / 2f)
    // Fraction of the sheet that is open, from 0 collapsed to 1 expanded; at offset 84 of 336 it
    // is (336 - 84) / 336 = 0.75.
    val openFraction = ((sheetCollapsedOffset - sheetOffset.value) /
        (sheetCollapsedOffset - sheetExpandedOffset)
        ).coerceIn(0f, 1f)

    // 统一的返回键处理，拦截系统返回键并还原到上一层级
    fun navigateBack() {
        // Precedence: visible lyrics close first, then an open queue sheet slides shut, and only
        // then does the page move up one level.
        when {
            state.showLyrics -> viewModel.toggleLyrics()
            queueVisible -> scope.launch {
                sheetOffset.animateTo(
                    sheetCollapsedOffset,
                    animationSpec = tween(240, easing = FastOutSlowInEasing),
                )
            }
            else -> currentPage = when (currentPage) {
                // Album and artist song lists return to their list page, library sub-pages and
                // SETTINGS return to LIBRARY, settings sub-pages return to SETTINGS, and LIBRARY
                // falls through to MAIN.
                WatchPage.LIBRARY_ALBUM_SONGS -> WatchPage.LIBRARY_ALBUMS
                WatchPage.LIBRARY_ARTIST_SONGS -> WatchPage.LIBRARY_ARTISTS
                WatchPage.LIBRARY_SONGS,
                WatchPage.LIBRARY_ALBUMS,
                WatchPage.LIBRARY_ARTISTS,
                WatchPage.LIBRARY_FAVORITES,
                WatchPage.SETTINGS,
                -> WatchPage.LIBRARY
                WatchPage.LOG,
                WatchPage.LYRIC_SETTINGS,
                WatchPage.FLOW_SETTINGS,
                -> WatchPage.SETTINGS
                else -> WatchPage.MAIN
            }
        }
    }

    // Takes back presses only while navigateBack has something to undo; on MAIN with nothing open,
    // the press goes to the system.
    BackHandler(
        enabled = state.showLyrics || queueVisible || currentPage != WatchPage.MAIN,
        onBack = { navigateBack() },
    )

    // Lyrics count as ready 360 ms after they are shown; hidden lyrics reset the flag
    var lyricsLoadEnabled by remember { mutableStateOf(false) }
    // Keyed on showLyrics, so a toggle restarts the effect and cancels a pending delay; hiding
    // lyrics within 360 ms therefore never sets the flag true.
    LaunchedEffect(state.showLyrics) {
        if (state.showLyrics) {
            lyricsLoadEnabled = false
            delay(360)
            lyricsLoadEnabled = true
        } else {
            lyricsLoadEnabled = false
        }
    }

    // Built once: the audio read permission is READ_MEDIA_AUDIO from TIRAMISU on and
    // READ_EXTERNAL_STORAGE before it. POST_NOTIFICATIONS is added only from TIRAMISU on, so the
    // array holds one or two entries.
    val permissions = remember {
        buildList {
            add(if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Manifest.permission.READ_MEDIA_AUDIO
            } else {
                Manifest.permission.READ_EXTERNAL_STORAGE
            })
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
    }

    // Scans when at least one requested entry was granted; only when every entry is refused are
    // the sample tracks loaded without a scan.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result ->
        if (result.values.any { it }) {
            loadTracks(scope, viewModel, context)
        } else {
            viewModel.loadTracks(SampleData.tracks)
        }
    }

    // Runs once on entry into composition: the scan starts at once only if every permission is
    // already held, otherwise the request opens and the launcher callback picks what to load.
    LaunchedEffect(Unit) {
        if (hasPermission(permissions, context)) {
            loadTracks(scope, viewModel, context)
        } else {
            launcher.launch(permissions)
        }
    }

    // Children are drawn in declaration order, later ones on top: backdrop, player area, secondary
    // pages, queue sheet, lyrics.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .clipToBounds(),
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF08080A)),
        )

        // Bottom Control Area (Interactive)
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // One detector serves two gestures: mostly vertical drags move the queue sheet
                    // live, and a mostly horizontal drag toggles lyrics on release.
                    detectDragGestures(
                        onDragEnd = {
                            if (abs(dragAccumY) > abs(dragAccumX)) {
                                // On release the sheet settles at the nearer end: offsets below
                                // the midpoint (168 of 336 px) expand, all others collapse.
                                val shouldExpand = sheetOffset.value < ((sheetExpandedOffset + sheetCollapsedOffset) / 2f)
                                scope.launch {
                                    sheetOffset.animateTo(
                                        if (shouldExpand) sheetExpandedOffset else sheetCollapsedOffset,
                                        animationSpec = tween(240, easing = FastOutSlowInEasing)
                                    )
                                }
                            } else if (abs(dragAccumX) > abs(dragAccumY) && dragAccumX < -swipeThreshold) {
                                // Needs net leftward travel past the threshold, e.g. dragAccumX of
                                // -150 px against 128 px; rightward drags do nothing here.
                                viewModel.toggleLyrics()
                            }
                            dragAccumX = 0f
                            dragAccumY = 0f
                        },
                        onDrag = { change, dragAmount ->
                            change.consume()
                            dragAccumX += dragAmount.x
                            dragAccumY += dragAmount.y
                            if (abs(dragAccumY) > abs(dragAccumX)) {
                                // The axis test uses running totals, so a drag that starts
                                // sideways moves the sheet only once vertical travel overtakes it;
                                // each step is clamped between open and collapsed.
                                val next = (sheetOffset.value + dragAmount.y)
                                    .coerceIn(sheetExpandedOffset, sheetCollapsedOffset)
                                // snapTo suspends, so each step is launched in the screen scope
                                // instead of running inside the gesture callback.
                                scope.launch { sheetOffset.snapTo(next) }
                            }
                        },
                    )
                }
        ) {
            // The rescan prompt stays until a non-empty track list arrives.
            if (state.tracks.isEmpty()) {
                EmptyState(
                    onRefresh = { loadTracks(scope, viewModel, context) },
                    modifier = Modifier.align(Alignment.Center),
                )
            } else {
                // Controls call the view model directly; position comes from the view model rather
                // than from uiState.
                PlayerView(
                    track = state.currentTrack,
                    isPlaying = state.isPlaying,
                    position = viewModel.position,
                    duration = state.duration,
                    accentColor = baseColor,
                    onPlayPause = viewModel::togglePlay,
                    onNext = viewModel::skipToNext,
                    onPrevious = viewModel::skipToPrevious,
                    modifier = Modifier.fillMaxSize(),
                )
            }

            val currentTime = rememberCurrentTime()
            TopBar(
                title = currentTime,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .padding(horizontal = 0.dp, vertical = 4.dp),
            )

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Toggling builds a new set instead of mutating the old one, so the assignment
                // triggers recomposition, and the new set is saved at once; with no current track
                // a tap does nothing.
                WatchFunctionBar(
                    iconSize = 20.dp,
                    isFavorite = currentFavorite,
                    onFavoriteClick = {
                        val trackId = state.currentTrack?.id
                        if (trackId != null) {
                            favorites = if (favorites.contains(trackId)) {
                                favorites - trackId
                            } else {
                                favorites + trackId
                            }
                            FavoritesStore.save(context, favorites)
                        }
                    },
                )
                Spacer(modifier = Modifier.height(8.dp))
                // Fixed at the first of four indicator positions on this screen.
                PageIndicatorBar(
                    activeIndex = 0,
                    itemCount = 4,
                )
            }
        }

        // Secondary pages; swiping right on them goes back one level
        AnimatedContent(
            targetState = currentPage,
            transitionSpec = {
                val initialIndex = pageIndex(initialState)
                val targetIndex = pageIndex(targetState)
                val forward = targetIndex > initialIndex
                val direction = if (forward) 1 else -1
                (
                    slideInHorizontally(
                        initialOffsetX = { fullWidth -> fullWidth * direction },
                    ) + fadeIn()
                ).togetherWith(
                    slideOutHorizontally(
                        targetOffsetX = { fullWidth -> -fullWidth * direction },
                    ) + fadeOut()
                )
            },
            modifier = Modifier
                .fillMaxSize()
                .then(
                    if (currentPage != WatchPage.MAIN) {
                        // Keyed on currentPage, so the detector restarts with pageDragX at zero on
                        // every page change. Only net rightward travel past swipeThreshold calls
                        // navigateBack, the same path the back key takes.
                        Modifier.pointerInput(currentPage) {
                            var pageDragX = 0f
                            detectHorizontalDragGestures(
                                onDragEnd = {
                                    if (pageDragX > swipeThreshold) {
                                        navigateBack()
                                    }
                                    pageDragX = 0f
                                },
                            ) { change, dragAmount ->
                                change.consume()
                                pageDragX += dragAmount
                            }
                        }
                    } else {
                        Modifier
                    }
                ),
        ) { page ->
            when (page) {
                // MAIN draws nothing here, leaving the player beneath visible; slide direction
                // between pages comes from pageIndex.
                WatchPage.MAIN -> Unit
                WatchPage.LIBRARY -> LibraryPage(
                    onSongs = { currentPage = WatchPage.LIBRARY_SONGS },
                    onAlbums = { currentPage = WatchPage.LIBRARY_ALBUMS },
                    onArtists = { currentPage = WatchPage.LIBRARY_ARTISTS },
                    onFavorites = { currentPage = WatchPage.LIBRARY_FAVORITES },
                    onSettings = { currentPage = WatchPage.SETTINGS },
                )
                // Selects the track by its index in the full list, then returns to the player.
                WatchPage.LIBRARY_SONGS -> LibrarySongsPage(
                    tracks = state.tracks,
                    currentTrackId = state.currentTrack?.id,
                    isPlaying = state.isPlaying,
                    onPlaylistClick = {
                        viewModel.selectTrack(state.tracks.indexOf(it))
                        currentPage = WatchPage.MAIN
                    },
                )
                // Saves the clicked group key, then opens that album's song list.
                WatchPage.LIBRARY_ALBUMS -> LibraryAlbumsPage(
                    albums = albums,
                    onAlbumClick = {
                        selectedAlbum = it
                        currentPage = WatchPage.LIBRARY_ALBUM_SONGS
                    },
                )
                WatchPage.LIBRARY_ARTISTS -> LibraryArtistsPage(
                    artists = artists,
                    onArtistClick = {
                        selectedArtist = it
                        currentPage = WatchPage.LIBRARY_ARTIST_SONGS
                    },
                )
                // Filtered from the loaded tracks on each recomposition, so saved ids with no
                // matching loaded track are simply not listed.
                WatchPage.LIBRARY_FAVORITES -> LibraryFavoritesPage(
                    tracks = state.tracks.filter { favorites.contains(it.id) },
                    currentTrackId = state.currentTrack?.id,
                    isPlaying = state.isPlaying,
                    onPlaylistClick = {
                        viewModel.selectTrack(state.tracks.indexOf(it))
                        currentPage = WatchPage.MAIN
                    },
                )
                WatchPage.LIBRARY_ALBUM_SONGS -> {
                    val title = selectedAlbum ?: "专辑"
                    // A track matches when its album, with blank replaced by the grouping
                    // placeholder, equals the selected key; a null selection matches nothing and
                    // the title falls back to a generic label.
                    val albumTracks = state.tracks.filter { track ->
                        track.album.ifBlank { "未知专辑" } == selectedAlbum
                    }
                    // The click looks the track up in state.tracks rather than albumTracks,
                    // matching QueueSheet, which also passes indexes into state.tracks.
                    LibraryTrackListPage(
                        title = title,
                        tracks = albumTracks,
                        currentTrackId = state.currentTrack?.id,
                        isPlaying = state.isPlaying,
                        onPlaylistClick = {
                            viewModel.selectTrack(state.tracks.indexOf(it))
                            currentPage = WatchPage.MAIN
                        },
                    )
                }
                WatchPage.LIBRARY_ARTIST_SONGS -> {
                    val title = selectedArtist ?: "歌手"
                    // Same matching rule for artists, with the artist placeholder.
                    val artistTracks = state.tracks.filter { track ->
                        track.artist.ifBlank { "未知歌手" } == selectedArtist
                    }
                    LibraryTrackListPage(
                        title = title,
                        tracks = artistTracks,
                        currentTrackId = state.currentTrack?.id,
                        isPlaying = state.isPlaying,
                        onPlaylistClick = {
                            viewModel.selectTrack(state.tracks.indexOf(it))
                            currentPage = WatchPage.MAIN
                        },
                    )
                }
                // Each entry opens a settings sub-page; back from any of them returns here.
                WatchPage.SETTINGS -> SettingsPage(
                    onLogs = { currentPage = WatchPage.LOG },
                    onLyricSettings = { currentPage = WatchPage.LYRIC_SETTINGS },
                    onFlowSettings = { currentPage = WatchPage.FLOW_SETTINGS }
                )
                WatchPage.LOG -> LogPage()
                // A change updates the in-memory settings, which the lyrics overlay reads, and
                // persists them right away.
                WatchPage.LYRIC_SETTINGS -> LyricSettingsPage(
                    settings = lyricSettings,
                    onSettingsChange = { settings ->
                        lyricSettings = settings
                        LyricSettingsStore.save(context, settings)
                    }
                )
                // Blur radius and flow speed chosen here drive the flowing background behind the
                // lyrics.
                WatchPage.FLOW_SETTINGS -> FlowSettingsPage(
                    settings = flowSettings,
                    onSettingsChange = { settings ->
                        flowSettings = settings
                        FlowSettingsStore.save(context, settings)
                    }
                )
            }
        }

        // Bottom Queue Sheet (Overlay)
        // Placed above player and below Full Screen Lyrics
        if (currentPage == WatchPage.MAIN && state.tracks.isNotEmpty()) {
            // Shown only on MAIN once tracks exist; its drag and release callbacks use the same
            // clamp and midpoint rules as the player area, so handle and body drags behave alike.
            // The offset is applied in the layout phase through the lambda form of offset.
            QueueSheet(
                tracks = state.tracks,
                currentIndex = state.currentIndex,
                isPlaying = state.isPlaying,
                repeatMode = state.repeatMode,
                onRepeatModeChange = viewModel::setRepeatMode,
                onPlaylistClick = { index ->
                    viewModel.selectTrack(index)
                    scope.launch {
                        // Choosing a track also slides the sheet shut.
                        sheetOffset.animateTo(
                            sheetCollapsedOffset,
                            animationSpec = tween(240, easing = FastOutSlowInEasing)
                        )
                    }
                },
                onClose = {
                    scope.launch {
                        // The collapse animates in the scope while the switch to LIBRARY takes
                        // effect at once, which also removes the sheet from composition.
                        sheetOffset.animateTo(
                            sheetCollapsedOffset,
                            animationSpec = tween(240, easing = FastOutSlowInEasing)
                        )
                    }
                    currentPage = WatchPage.LIBRARY
                },
                onSheetDrag = { delta ->
                    val next = (sheetOffset.value + delta)
                        .coerceIn(sheetExpandedOffset, sheetCollapsedOffset)
                    scope.launch { sheetOffset.snapTo(next) }
                },
                onSheetDragEnd = {
                    val shouldExpand = sheetOffset.value < ((sheetExpandedOffset + sheetCollapsedOffset) / 2f)
                    scope.launch {
                        sheetOffset.animateTo(
                            if (shouldExpand) sheetExpandedOffset else sheetCollapsedOffset,
                            animationSpec = tween(240, easing = FastOutSlowInEasing)
                        )
                    }
                },
                openFraction = openFraction,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .height(sheetCollapsedHeight)
                    .offset { IntOffset(0, sheetOffset.value.toInt()) },
            )
        }

        // Full Screen Lyrics (Top Overlay)
        // Top-most layer to cover everything else
        AnimatedVisibility(
            visible = state.showLyrics,
            modifier = Modifier.fillMaxSize(),
            enter = slideInHorizontally(
                animationSpec = tween(
                    durationMillis = 240,
                    easing = FastOutSlowInEasing,
                ),
                initialOffsetX = { fullWidth -> fullWidth },
            ),
            exit = slideOutHorizontally(
                animationSpec = tween(
                    durationMillis = 200,
                    easing = FastOutSlowInEasing,
                ),
                targetOffsetX = { fullWidth -> fullWidth },
            ),
        ) {
            // Gestures over the lyrics go to detectLyricDrag, which gets the same swipeThreshold
            // as the other swipes along with the shared flingAccumX holder.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .pointerInput(Unit) { detectLyricDrag(swipeThreshold, viewModel, flingAccumX) }
            ) {
                // active turns true 360 ms after the lyrics appear, which is after the 240
                // ms slide-in ends.
                FlowingBackground(
                    baseColor = baseColor,
                    modifier = Modifier.fillMaxSize(),
                    active = lyricsLoadEnabled,
                    blurRadius = flowSettings.blurRadius,
                    flowSpeed = flowSettings.flowSpeed
                )
                // Like PlayerView, reads position from the view model; seeking goes straight back
                // to it.
                LyricView(
                    lyrics = state.lyrics,
                    currentPosition = viewModel.position,
                    duration = state.duration,
                    onSeek = viewModel::seekTo,
                    modifier = Modifier.fillMaxSize(),
                    highlightColor = baseColor,
                    lyricSettings = lyricSettings
                )
            }
        }
    }
}

/**
 * Bold white title text in the medium title style; used for the clock at the top.
 */
@Composable
private fun TopBar(
    title: String,
    modifier: Modifier = Modifier,
) {
    Text(
        text = title,
        modifier = modifier,
        color = Color.White,
        style = MaterialTheme.typography.titleMedium,
        fontWeight = FontWeight.Bold,
    )
}

/**
 * Shown while no tracks are loaded; tapping the last line reruns the scan through onRefresh.
 */
@Composable
private fun EmptyState(
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text(
            text = "暂无本地音乐",
            color = Color.White,
            style = MaterialTheme.typography.titleLarge,
        )
        Text(
            text = "请将音乐文件放入 Music 文件夹，或授予存储权限后重试",
            modifier = Modifier.padding(top = 8.dp),
            color = Color.White.copy(alpha = 0.7f),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            text = "点击重新扫描",
            modifier = Modifier
                .padding(top = 16.dp)
                .clickable(onClick = onRefresh),
            color = Color.White,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * True only when every entry is granted; a single missing one, such as notifications, makes the
 * screen ask again.
 */
private fun hasPermission(permissions: Array<String>, context: android.content.Context): Boolean {
    return permissions.all {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }
}

/**
 * Scans on the Default dispatcher, then resumes in the calling scope to hand the list to the view
 * model; an empty scan is replaced by the sample tracks.
 */
private fun loadTracks(
    scope: CoroutineScope,
    viewModel: PlayerViewModel,
    context: android.content.Context,
) {
    scope.launch {
        val loaded = withContext(Dispatchers.Default) {
            TrackRepository.scan(context)
        }
        val tracks = loaded.ifEmpty { SampleData.tracks }
        viewModel.loadTracks(tracks)
    }
}

/**
 * Ranks pages for AnimatedContent: going to a higher index slides the new page in from the right
 * and the old one out to the left, and going lower does the reverse. LIBRARY (1) to SETTINGS (8)
 * is forward; LOG (9) to SETTINGS is backward. The when has no else, so each new WatchPage needs
 * an entry here.
 */
private fun pageIndex(page: WatchPage): Int {
    return when (page) {
        WatchPage.MAIN -> 0
        WatchPage.LIBRARY -> 1
        WatchPage.LIBRARY_SONGS -> 2
        WatchPage.LIBRARY_ALBUMS -> 3
        WatchPage.LIBRARY_ARTISTS -> 4
        WatchPage.LIBRARY_FAVORITES -> 5
        WatchPage.LIBRARY_ALBUM_SONGS -> 6
        WatchPage.LIBRARY_ARTIST_SONGS -> 7
        WatchPage.SETTINGS -> 8
        WatchPage.LOG -> 9
        WatchPage.LYRIC_SETTINGS -> 10
        WatchPage.FLOW_SETTINGS -> 11
    }
}
