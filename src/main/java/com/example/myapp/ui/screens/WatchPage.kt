/*
 * Enumerates the page identifiers as constants whose ordinals follow the declaration order.
 */
package com.example.myapp.ui.screens

enum class WatchPage {
    MAIN,
    LIBRARY, LIBRARY_SONGS, LIBRARY_ALBUMS, LIBRARY_ARTISTS, LIBRARY_FAVORITES,
    LIBRARY_ALBUM_SONGS, LIBRARY_ARTIST_SONGS,
    SETTINGS, LOG, LYRIC_SETTINGS, FLOW_SETTINGS
}
