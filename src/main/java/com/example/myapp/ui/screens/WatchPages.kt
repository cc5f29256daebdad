package com.example.myapp.ui.screens

import androidx.compose.runtime.Composable
import com.example.myapp.model.Track
import com.example.myapp.util.FlowSettings
import com.example.myapp.util.LyricSettings

// PLACEHOLDER
@Composable
fun LibraryPage(onSongs: () -> Unit, onAlbums: () -> Unit, onArtists: () -> Unit, onFavorites: () -> Unit, onSettings: () -> Unit) {}

@Composable
fun LibraryTrackListPage(title: String, tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) {}

@Composable
fun LibrarySongsPage(tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) {}

@Composable
fun LibraryFavoritesPage(tracks: List<Track>, currentTrackId: Long?, isPlaying: Boolean, onPlaylistClick: (Track) -> Unit) {}

@Composable
fun LibraryAlbumsPage(albums: List<AlbumGroup>, onAlbumClick: (String) -> Unit) {}

@Composable
fun LibraryArtistsPage(artists: List<ArtistGroup>, onArtistClick: (String) -> Unit) {}

@Composable
fun SettingsPage(onLogs: () -> Unit, onLyricSettings: () -> Unit, onFlowSettings: () -> Unit) {}

@Composable
fun LyricSettingsPage(settings: LyricSettings, onSettingsChange: (LyricSettings) -> Unit) {}

@Composable
fun FlowSettingsPage(settings: FlowSettings, onSettingsChange: (FlowSettings) -> Unit) {}

@Composable
fun LogPage() {}
