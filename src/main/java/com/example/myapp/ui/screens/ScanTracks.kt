/*
 * Returns the tracks found by the repository scan of the given context.
 */
package com.example.myapp.ui.screens

import android.content.Context

import com.example.myapp.data.TrackRepository
import com.example.myapp.model.Track

fun scanTracks(context: Context): List<Track> = TrackRepository.scan(context)
