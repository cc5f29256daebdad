/*
 * Accumulates horizontal drag distance into shared state, consuming each pointer change, and
 * toggles the view model's lyrics when a finished drag passes the threshold.
 */
package com.example.myapp.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.PointerInputScope

import com.example.myapp.viewmodel.PlayerViewModel

suspend fun PointerInputScope.detectLyricDrag(swipeThreshold: Float, viewModel: PlayerViewModel, lyricDragX: MutableFloatState) {
    detectHorizontalDragGestures(
        onDragEnd = {
            // A drag further than the threshold toggles the lyrics; the offset is reset either way
            if (lyricDragX.floatValue > swipeThreshold) {
                viewModel.toggleLyrics()
            }
            lyricDragX.floatValue = 0f
        },
        onDragCancel = { lyricDragX.floatValue = 0f },
        onHorizontalDrag = { change, dragAmount ->
            change.consume()
            lyricDragX.floatValue += dragAmount
        }
    )
}
