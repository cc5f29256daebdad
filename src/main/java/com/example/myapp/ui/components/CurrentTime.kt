package com.example.myapp.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/** 顶栏时钟文本（HH:mm），显示期间每到整分钟刷新。 */
@Composable
fun rememberCurrentTime(): String {
    val format = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    var text by remember { mutableStateOf(format.format(Date())) }
    LaunchedEffect(format) {
        while (true) {
            delay(60_000L - System.currentTimeMillis() % 60_000L)
            text = format.format(Date())
        }
    }
    return text
}
