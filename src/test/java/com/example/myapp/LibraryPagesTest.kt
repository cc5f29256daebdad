/*
 * Drives MainActivity's library pages end to end over three tracks by two artists on two albums.
 * Each test reaches the library by swiping the queue sheet up from the player and closing it. From
 * there it walks into favourites, albums, artists and settings. It checks which track plays, what
 * each page lists, how back and right swipes pop one level at a time, and what the settings and
 * log pages save. Helpers find nodes by semantics and wait up to WAIT_MS for every step.
 */
package com.example.myapp

import android.content.Context
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.test.swipeUp
import androidx.test.core.app.ApplicationProvider
import com.example.myapp.player.PlaybackController
import com.example.myapp.util.AppLog
import com.example.myapp.util.FlowSettingsStore
import com.example.myapp.util.LyricSettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryPagesTest {
    // Scanned in title order: a1 (0), b2 (1), c3 (2).
    private val root by lazy { TestHost.storage("Ann/Red/a1" to 4000L, "Bob/Blue/b2" to 4000L, "Ann/Blue/c3" to 4000L) }
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The host rule sits outside the activity rule, so the storage root is installed and
     * PlaybackController reset before MainActivity starts.
     */
    @get:Rule val rules = RuleChain.outerRule(TestHost.rule { root }).around(compose)

    private val app get() = ApplicationProvider.getApplicationContext<Context>()

    /**
     * Counts matching nodes without failing on zero, unlike onNode, so callers can check that
     * something is absent.
     */
    private fun count(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().size
    private fun shown(text: String) = count(hasText(text)) > 0
    // A page's rows are clickable; the player's title and artist underneath are not.
    private fun row(text: String) = hasText(text) and hasClickAction()
    private fun waitFor(m: SemanticsMatcher) = compose.waitUntil(TestHost.WAIT_MS) { count(m) > 0 }
    /**
     * Waits for the clickable row before clicking, since pages fill only after scanning, then lets
     * recomposition finish so the next lookup sees the new page.
     */
    private fun tap(text: String) { waitFor(row(text)); compose.onNode(row(text)).performClick(); compose.waitForIdle() }
    /**
     * Sends a system back through the activity's dispatcher on its own thread, the same path as
     * the back key or back gesture.
     */
    private fun back() { compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
    /**
     * A right swipe across the whole root is the in-app back gesture; the tests use it alongside
     * back to check that both pop one level.
     */
    private fun swipeBack() { compose.onRoot().performTouchInput { swipeRight() }; compose.waitForIdle() }

    private fun openLibrary() {
        waitFor(hasContentDescription("上一首")) // the player, once tracks are loaded
        compose.onRoot().performTouchInput { swipeUp(startY = bottom - 10f, endY = top + 10f) } // the queue sheet
        // Clicking 关闭 on the queue sheet lands on the library page, which the wait for 音乐库
        // confirms.
        waitFor(hasContentDescription("关闭"))
        compose.onNodeWithContentDescription("关闭").performClick()
        compose.waitForIdle()
        waitFor(hasText("音乐库"))
    }

    private fun assertPlays(index: Int) {
        // Waits on PlaybackController's shared state rather than the screen, so the index is
        // checked against the scan order.
        compose.waitUntil(TestHost.WAIT_MS) { PlaybackController.state.value.let { it.currentIndex == index && it.isPlaying } }
        // No library page title may remain: picking a track must close the pages and return to the
        // player.
        assertFalse(shown("音乐库") || shown("专辑") || shown("歌手") || shown("收藏"))
    }

    @Test
    fun tracksPickedFromAlbumArtistAndFavoritesPlayAndReturnToPlayer() {
        openLibrary()
        tap("收藏")
        // Favourites start empty, so the page shows its 暂无歌曲 placeholder.
        waitFor(hasText("暂无歌曲"))
        back()
        tap("专辑")
        waitFor(hasText("2 首")) // Blue
        tap("Blue")
        waitFor(row("b2"))
        // Blue holds b2 and c3; c3 is index 2 in the scan, hence assertPlays(2).
        tap("c3")
        assertPlays(2)

        compose.onNodeWithContentDescription("收藏").performClick() // favourite c3
        openLibrary()
        tap("歌手")
        tap("Ann")
        waitFor(row("a1"))
        // Ann's list holds a1 and c3; c3, still playing, carries the 正在播放 marker, and Bob's b2
        // must not appear.
        compose.onNode(row("c3") and hasContentDescription("正在播放")).assertExists()
        assertEquals(0, count(row("b2")))
        tap("a1")
        assertPlays(0)

        openLibrary()
        tap("收藏")
        waitFor(row("c3"))
        // Only c3 was favourited, so a1 is absent and the placeholder is gone.
        assertFalse(count(row("a1")) > 0 || shown("暂无歌曲"))
        tap("c3")
        assertPlays(2)
    }

    @Test
    fun backAndRightSwipeWalkUpThePageLevels() {
        openLibrary()
        tap("歌手")
        tap("Bob")
        waitFor(row("b2"))
        // Each back or right swipe pops exactly one level: Bob's tracks, then the artist list,
        // then the library.
        back()
        waitFor(row("Ann"))
        assertEquals(0, count(row("b2")))
        swipeBack()
        waitFor(hasText("音乐库"))
        tap("专辑")
        tap("Red")
        waitFor(row("a1"))
        swipeBack()
        waitFor(row("Blue"))
        assertEquals(0, count(row("a1")))
        back()
        waitFor(hasText("音乐库"))
        tap("设置")
        tap("日志")
        // Leaving the log page by swipe returns to settings, whose 歌词设置 row shows while the log
        // page's 清空日志 button is gone.
        swipeBack()
        waitFor(row("歌词设置"))
        assertFalse(shown("清空日志"))
        back()
        waitFor(hasText("音乐库"))
        swipeBack()
        // A right swipe at the library's top level closes the pages altogether.
        compose.waitUntil(TestHost.WAIT_MS) { !shown("音乐库") }
        openLibrary() // the queue opens only on the player
    }

    private fun progress(label: String): Float {
        // Scrolls the settings list until the control is composed, since a node not yet composed
        // cannot be found, then reads its current value from the progress range.
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasContentDescription(label))
        return compose.onNodeWithContentDescription(label).fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current
    }

    private fun setProgress(label: String, value: Float) {
        // Sets the slider through its SetProgress semantics action, as accessibility would,
        // instead of dragging to a pixel position.
        compose.onNodeWithContentDescription(label).performSemanticsAction(SemanticsActions.SetProgress) { it(value) }
        compose.waitForIdle()
    }

    @Test
    fun lyricAndFlowSettingsAreSavedAndReloadedClamped() {
        openLibrary()
        tap("设置")
        tap("歌词设置")
        setProgress("歌词字号", 0.8f)
        tap("逐字歌词")
        // Tapping the row turned word-by-word lyrics off, so the store must read false while blur
        // keeps its true value.
        LyricSettingsStore.load(app).let { assertEquals(0.8f, it.lyricSize); assertFalse(it.wordByWord); assertTrue(it.blurEnabled) }
        back()
        tap("流光设置")
        setProgress("流动速度", 2f)
        // Each change is saved at once, as the immediate loads from the stores show.
        assertEquals(2f, FlowSettingsStore.load(app).flowSpeed)

        // Out-of-range values written behind the app's back load clamped after a recreate.
        app.getSharedPreferences("flow_settings", 0).edit().putFloat("blurRadius", 0.1f).commit()
        // commit writes synchronously, so the values are on disk before recreate reloads the
        // stores; mode 0 is the private mode.
        app.getSharedPreferences("lyric_settings", 0).edit().putFloat("translationSize", 5f).putInt("blurStrength", 9).commit()
        // After recreate the flow settings page is still open, so its sliders can be read without
        // navigating again.
        compose.activityRule.scenario.recreate()
        compose.waitForIdle()
        assertEquals(2f, progress("流动速度"))
        // The stored blurRadius of 0.1 must load as 0.5, while the valid speed of 2 survives.
        assertEquals(0.5f, progress("模糊力度"))
        back()
        tap("歌词设置")
        assertEquals(0.8f, progress("歌词字号"))
        // blurStrength 9 must load as 3 and translationSize 5 as 1.3, while the earlier size of
        // 0.8 and the off switch persist.
        assertEquals(3f, progress("模糊强度"))
        compose.onNodeWithText("逐字歌词").assertIsOff()
        assertEquals(1.3f, progress("翻译字号"))
    }

    @Test
    fun logPageClearsTheLogAndExportsItToAFile() {
        openLibrary()
        tap("设置")
        tap("日志")
        // AppLog is process-wide, so a line logged directly appears on the open log page.
        AppLog.i("LogTest", "before-clear")
        waitFor(hasText("before-clear", substring = true))
        tap("清空日志")
        compose.waitUntil(TestHost.WAIT_MS) { count(hasText("before-clear", substring = true)) == 0 }
        // Clearing empties AppLog's text itself, not just the page.
        assertFalse(AppLog.text.value.contains("before-clear"))
        AppLog.i("LogTest", "after-clear")
        tap("导出 log 文件")
        // single fails unless exactly one file whose name starts with log_ is in the app's
        // external files folder.
        val file = app.getExternalFilesDir(null)!!.listFiles()!!.single { it.name.startsWith("log_") }
        waitFor(hasText("已导出到 ${file.absolutePath}"))
        val saved = file.readText()
        // The export holds the 日志已清空 line left by clearing and the later line, and nothing from
        // before the clear.
        assertTrue(saved.contains("日志已清空") && saved.contains("after-clear") && !saved.contains("before-clear"))
    }
}
