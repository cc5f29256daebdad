/*
 * Opens the lyric view over two 30 s tracks with lyric files beside their WAVs. It checks where
 * the view lands, how a drag seeks, how a right swipe closes it and which gaps get waiting rows.
 * playAt(1) selects B. Once the view is open, the tests advance Compose's clock by hand.
 */
package com.example.myapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import com.example.myapp.player.PlaybackController
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LyricViewTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    // A has an .lrc; B a .ttml whose lines carry their ends: an 8 s intro, a 0.5 s gap, a 13 s interlude.
    private val root: File by lazy {
        TestHost.storage("歌手/专辑/A" to 30_000L, "歌手/专辑/B" to 30_000L).also {
            File(it, "Music/歌手/专辑/A.lrc").writeText(
                (1..5).joinToString("\n") { i -> "[00:${"%02d".format(i * 3)}.00]第${i}行" }
            )
            File(it, "Music/歌手/专辑/B.ttml").writeText(
                """<tt xmlns="http://www.w3.org/ns/ttml"><body><div>
                <p begin="00:08.000" end="00:10.000">甲</p>
                <p begin="00:10.500" end="00:12.000">乙</p>
                <p begin="00:25.000" end="00:27.000">丙</p>
                </div></body></tt>"""
            )
        }
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule { root }).around(compose)

    private fun has(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /**
     * A left swipe on the player opens the lyrics; the wait ends once the given line is composed.
     */
    private fun openLyrics(line: String) {
        compose.onRoot().performTouchInput { swipeLeft() }
        compose.waitUntil(TestHost.WAIT_MS) { has(line) }
        // 360 ms after opening, the background behind the lyrics animates without end: from here
        // the test drives the clock, else Compose would never be idle
        compose.mainClock.autoAdvance = false
        compose.mainClock.advanceTimeBy(300)
    }

    @Test
    fun swipeOpensWheelAtPositionDragSeeksSwipeCloses() {
        // Seeking needs a loaded track, which a known duration signals.
        compose.waitUntil(TestHost.WAIT_MS) { PlaybackController.state.value.durationMs > 0 }
        PlaybackController.seekTo(9_500)
        openLyrics("第3行")
        val rootY = compose.onRoot().fetchSemanticsNode().boundsInRoot.center.y
        val y = compose.onNodeWithText("第3行").fetchSemanticsNode().boundsInRoot.center.y
        // The current line must sit within 10 px of the root's vertical centre.
        assertTrue("第3行 at $y, centre $rootY", abs(y - rootY) < 10f)

        // A long upward drag runs past the end and settles on the last line
        compose.onRoot().performTouchInput { swipeUp() }
        // The clock no longer runs by itself, so the fling is given 500 ms to settle.
        compose.mainClock.advanceTimeBy(500)
        compose.waitUntil(TestHost.WAIT_MS) { PlaybackController.state.value.positionMs == 15_000L }

        compose.onRoot().performTouchInput { swipeRight() }
        compose.mainClock.advanceTimeBy(500)
        // After the right swipe the lyric view is gone, so no line text remains.
        assertFalse(has("第5行"))
    }

    @Test
    fun waitingRowsForLongIntroAndInterludeOnly() {
        compose.waitUntil(TestHost.WAIT_MS) { PlaybackController.state.value.durationMs > 0 }
        PlaybackController.playAt(1)
        openLyrics("丙")
        // B's intro before 8 s and the interlude from 12 to 25 s each get one row, while the 0.5 s
        // gap between 10 and 10.5 s gets none.
        assertEquals(1, compose.onAllNodesWithContentDescription("前奏").fetchSemanticsNodes().size)
        assertEquals(1, compose.onAllNodesWithContentDescription("间奏").fetchSemanticsNodes().size)
    }
}
