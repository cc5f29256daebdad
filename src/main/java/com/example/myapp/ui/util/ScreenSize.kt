package com.example.myapp.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalConfiguration

/** 屏幕尺寸（dp）。 */
data class ScreenSize(val widthDp: Int, val heightDp: Int)

/** 从当前配置读取屏幕尺寸，配置变化时随之更新。 */
@Composable
fun rememberScreenSize(): ScreenSize {
    val configuration = LocalConfiguration.current
    return ScreenSize(configuration.screenWidthDp, configuration.screenHeightDp)
}
