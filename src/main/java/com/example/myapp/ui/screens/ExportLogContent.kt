/*
 * Holds reusable row content: an 18dp white download icon with a content description, then white
 * 14sp text set 6dp after it.
 */
package com.example.myapp.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.myapp.ui.components.AppIcons

/**
 * The RowScope receiver means this can fill any slot that takes row content.
 */
internal val exportLogContent: @Composable (RowScope.() -> Unit) = { Icon(AppIcons.download, "导出", Modifier.size(18.dp), Color.White); Text("导出 log 文件", Modifier.padding(start = 6.dp), Color.White, 14.sp) }
