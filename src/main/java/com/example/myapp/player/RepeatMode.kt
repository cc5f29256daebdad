/*
 * Playback order applied when a track reaches its end.
 */
package com.example.myapp.player

enum class RepeatMode {
    REPEAT_ALL,
    REPEAT_ONE,
    SHUFFLE
}
