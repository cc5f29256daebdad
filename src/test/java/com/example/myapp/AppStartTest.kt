/*
 * Launches MainActivity under Robolectric over a storage root holding two tracks and checks that
 * the first scanned title, Alpha, appears on screen once scanning finishes.
 */
package com.example.myapp

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestHost.rule {
        TestHost.storage("歌手甲/专辑一/Alpha" to 5_000L, "歌手乙/专辑二/Beta" to 6_000L)
    }).around(compose)

    @Test
    fun startShowsFirstScannedTrack() {
        compose.waitUntil(TestHost.WAIT_MS) { compose.onAllNodesWithText("Alpha").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Alpha").assertIsDisplayed()
    }
}
