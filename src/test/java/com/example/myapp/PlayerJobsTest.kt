/*
 * Exercises playback through MainActivity over three 3 s tracks, A, B and C. It covers the buttons
 * and their wrap-around, repeat modes at completion, and position and favourites restored across
 * recreate. It also covers notification actions handled by PlaybackService and the queue sheet.
 * Clicks go by content description. Waits go through until, which moves the looper clock forward
 * so MediaPlayer progresses while PlaybackController's state is polled.
 */
package com.example.myapp

import android.app.Notification
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import com.example.myapp.data.TrackRepository
import com.example.myapp.player.PlaybackController
import com.example.myapp.player.PlaybackService
import com.example.myapp.player.RepeatMode
import com.example.myapp.stubs.Host
import com.example.myapp.util.FavoritesStore
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The player's jobs through MainActivity, the real PlayerViewModel and PlaybackController. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule {
        TestHost.storage("甲/一/A" to 3_000L, "乙/二/B" to 3_000L, "丙/三/C" to 3_000L)
    }).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Reads a fresh snapshot of the controller's state on each call; a held copy would go stale.
     */
    private fun st() = PlaybackController.state.value

    /**
     * Each poll first runs the looper 20 ms ahead, so playback progresses only while a test waits;
     * without this, positions and completions would never arrive.
     */
    private fun until(cond: () -> Boolean) = compose.waitUntil(TestHost.WAIT_MS) { TestHost.idle(20); cond() }

    private fun shows(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun click(description: String) = compose.onNodeWithContentDescription(description).performClick()

    /**
     * Ready means A's title is shown and its duration has loaded.
     */
    private fun started() = until { shows("A") && st().durationMs > 0 }

    @Test
    fun buttonsPlayPauseAndSkipWrapping() {
        started()
        click("播放")
        until { st().isPlaying }
        // 1.2 s of playback moves the clock display to 0:01.
        TestHost.idle(1_200)
        until { shows("0:01") }
        // Previous from index 0 wraps to the last track, and next from 2 wraps to 0 with playback
        // kept on.
        click("上一首")
        until { st().currentIndex == 2 && shows("C") }
        click("下一首")
        until { st().currentIndex == 0 && shows("A") }
        assertTrue(st().isPlaying)
        click("暂停")
        until { !st().isPlaying && shows("A") }
        // After pause, the toggle's description is back to 播放.
        compose.onNodeWithContentDescription("播放").assertExists()
        // 下一首无法读取：停在该曲并显示暂停，而不是假装仍在播放
        ShadowMediaPlayer.addException(DataSource.toDataSource(TrackRepository.scan(app).first { it.title == "B" }.path), IOException("无法读取"))
        // The injected IOException is tied to B's path as a data source, so next lands on B
        // stopped, showing the play button.
        click("播放")
        until { st().isPlaying }
        click("下一首")
        until { st().currentIndex == 1 && !st().isPlaying && shows("B") }
        compose.onNodeWithContentDescription("播放").assertExists()
    }

    @Test
    fun repeatModesAtCompletion() {
        started()
        click("上一首")
        until { st().currentIndex == 2 && st().durationMs > 0 }
        click("播放")
        // 3.1 s exceeds the 3 s track, so C completes; the default mode wraps to A and keeps
        // playing.
        TestHost.idle(3_100)
        // 列表循环：最后一首放完回到第一首
        until { st().currentIndex == 0 && st().isPlaying }
        PlaybackController.setRepeatMode(RepeatMode.REPEAT_ONE)
        TestHost.idle(3_100)
        // REPEAT_ONE restarts A: after another completion the position is back under 1.5 s and the
        // index stays 0.
        until { st().positionMs in 1..1_500 }
        assertEquals(0, st().currentIndex)
        assertTrue(st().isPlaying)
        PlaybackController.setRepeatMode(RepeatMode.SHUFFLE)
        TestHost.idle(3_100)
        // Under SHUFFLE, the completion only has to leave index 0 while still playing.
        until { st().currentIndex != 0 && st().isPlaying }
    }

    @Test
    fun progressRestoredAfterRestart() {
        started()
        click("下一首")
        until { st().currentIndex == 1 && st().durationMs > 0 }
        click("播放")
        until { st().isPlaying }
        TestHost.idle(1_500)
        click("暂停")
        until { !st().isPlaying }
        val saved = st().positionMs
        // Pausing after 1.5 s of play leaves at least 1 s to restore.
        assertTrue(saved >= 1_000)
        compose.activityRule.scenario.recreate()
        // After recreate, B is selected again at exactly the saved position, paused, with its
        // clock at 0:01.
        until { shows("B") && st().positionMs == saved && st().durationMs > 0 }
        assertTrue(shows("0:01") && !st().isPlaying)
    }

    @Test
    fun favouriteToggledAndReloaded() {
        started()
        val id = TrackRepository.scan(app).first { it.title == "A" }.id
        click("收藏")
        // The store must hold exactly A's id, the same id the repository's scan gives.
        until { FavoritesStore.load(app) == setOf(id) }
        compose.activityRule.scenario.recreate()
        until { shows("A") }
        // After recreate the button reads 取消收藏, so the favourite was reloaded; clicking it empties
        // the store.
        click("取消收藏")
        until { FavoritesStore.load(app).isEmpty() }
        compose.onNodeWithContentDescription("收藏").assertExists()
    }

    @Test
    fun notificationActionsThroughService() {
        started()
        click("播放")
        until { st().isPlaying }
        // The started-service list must hold exactly one entry, the PlaybackService.
        val service = Host.runStartedServices(app).single() as PlaybackService
        // Reads the notification the service last posted in the foreground, through Robolectric's
        // shadow.
        fun shown() = shadowOf(service).lastForegroundNotification
        fun title() = shown().extras.getCharSequence(Notification.EXTRA_TITLE).toString()
        assertEquals("A", title())
        assertEquals("甲", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Sends the chosen action's PendingIntent, then calls Host.runStartedServices once more
        // before the caller polls the state.
        fun tap(action: Int) {
            shown().actions[action].actionIntent.send()
            Host.runStartedServices(app)
        }
        // Action 2 moves to the next track, action 0 back to the previous one, and action 1
        // toggles pause and play, as the check after each tap shows.
        tap(2)
        until { st().currentIndex == 1 }
        assertEquals("B", title())
        tap(0)
        until { st().currentIndex == 0 && st().isPlaying }
        tap(1)
        until { !st().isPlaying }
        tap(1)
        until { st().isPlaying }
        // ACTION_STOP leaves no started service and stops playback.
        app.startService(Intent(app, PlaybackService::class.java).setAction(PlaybackService.ACTION_STOP))
        assertTrue(Host.runStartedServices(app).isEmpty())
        until { !st().isPlaying }
    }

    @Test
    fun queueTapPlaysTrackAndSetsRepeatMode() {
        started()
        fun openQueue(fromHandle: Boolean) {
            // From the handle the drag starts 10 px above the bottom edge; otherwise it starts
            // mid-page, at 70 % of the height.
            compose.onRoot().performTouchInput { swipeUp(startY = if (fromHandle) bottom - 10f else height * 0.7f, endY = top + 10f) }
            until { shows("播放列表（3）") }
        }
        openQueue(fromHandle = true)
        compose.onNodeWithText("C").performClick()
        // Tapping C plays index 2 and closes the sheet.
        until { st().currentIndex == 2 && st().isPlaying && !shows("播放列表（3）") }
        // 从播放页中部上拉也能拉开列表
        openQueue(fromHandle = false)
        compose.onNodeWithContentDescription("正在播放").assertExists()
        click("单曲循环")
        until { st().repeatMode == RepeatMode.REPEAT_ONE }
        // The repeat control must report itself selected once REPEAT_ONE is set.
        compose.onNodeWithContentDescription("单曲循环").assertIsSelected()
    }
}
