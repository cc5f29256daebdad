/*
 * Runs PlayerViewModel on SimulatedPlayerEngine with two 1 s tracks and no activity. It checks
 * that the position advances, that track 0 moves on to track 1 still playing, and that REPEAT_ONE
 * wraps the position back within track 1.
 */
package com.example.myapp

import com.example.myapp.model.Track
import com.example.myapp.player.RepeatMode
import com.example.myapp.player.SimulatedPlayerEngine
import com.example.myapp.viewmodel.PlayerViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SimulatedEngineTest {
    @Test
    fun advancesAndMovesToNextTrackAtTheEnd() {
        val tracks = listOf(Track(1, "一", "甲", "", "", 1_000), Track(2, "二", "甲", "", "", 1_000))
        val viewModel = PlayerViewModel(SimulatedPlayerEngine(), tracks)
        fun until(cond: () -> Boolean) {
            // Polls up to 50 times, running the looper 100 ms each time, and fails on a last check
            // if the condition is never met.
            repeat(50) { if (cond()) return; TestHost.idle(100) }
            assertTrue(cond())
        }
        viewModel.play()
        until { viewModel.position.value > 0 && viewModel.uiState.value.currentIndex == 0 }
        until { viewModel.uiState.value.currentIndex == 1 && viewModel.uiState.value.isPlaying }
        // 单曲循环：放完回到本曲开头
        viewModel.setRepeatMode(RepeatMode.REPEAT_ONE)
        until { viewModel.position.value >= 500 }
        // Crossing from at least 500 back below 500 shows that the position restarted rather than
        // moving on.
        until { viewModel.position.value < 500 }
        assertEquals(1, viewModel.uiState.value.currentIndex)
        viewModel.release()
    }
}
