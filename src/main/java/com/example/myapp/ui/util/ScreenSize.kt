/*
 * Reads the screen height in dp from the composition's current Configuration and wraps it in
 * ScreenSize for callers that lay out by height.
 */
package com.example.myapp.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/** 屏幕尺寸（dp）：主屏只用到高度。 */
data class ScreenSize(val heightDp: Int)

/** 从当前配置读取屏幕尺寸，配置变化时随之更新。 */
@Composable
fun rememberScreenSize(): ScreenSize {
    return ScreenSize(LocalConfiguration.current.screenHeightDp)
}
