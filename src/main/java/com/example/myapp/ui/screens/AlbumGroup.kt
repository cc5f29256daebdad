/*
 * Holds an album name and an integer count as an immutable value.
 */
package com.example.myapp.ui.screens

data class AlbumGroup(val name: String, val count: Int)
