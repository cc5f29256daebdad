/*
 * Holds one reusable composable lambda that draws the back-arrow icon tinted white, so callers can
 * pass it as content.
 */
package com.example.myapp.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object WatchChromeIcons {
    /** 白色的返回箭头图标。 */
    val backArrowIcon: @Composable () -> Unit = {
        Icon(AppIcons.arrowBack, contentDescription = "返回", tint = Color.White)
    }
}
