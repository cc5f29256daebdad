package com.example.myapp

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import com.example.myapp.ui.screens.MainScreen

/** 应用根界面：深色主题下的主屏。 */
@Composable
fun Player() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        MainScreen()
    }
}
