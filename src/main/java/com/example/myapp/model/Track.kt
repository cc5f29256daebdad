/*
 * Immutable record of one track's identity, metadata, file path and duration.
 */
package com.example.myapp.model

data class Track(
    val id: Long,
    val title: String,
    val artist: String,
    val album: String,
    val path: String,
    val duration: Long
)
