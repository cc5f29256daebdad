/*
 * Each wheel row holds either a lyric line with its index or a WaitingKind.
 */
package com.example.myapp.ui.components

import com.example.myapp.model.LyricLine

internal sealed interface WheelRow {
    data class Line(val lyricIndex: Int, val line: LyricLine) : WheelRow
    data class Waiting(val kind: WaitingKind) : WheelRow
}
