/*
 * Hosts the Compose UI: onCreate installs Player as the window content and logs before and after
 * that call, while onResume only logs.
 */
package com.example.myapp

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.myapp.util.AppLog

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.i("MainActivity", "onCreate")
        setContent {
            Player()
        }
        AppLog.i("MainActivity", "setContent 完成")
    }

    override fun onResume() {
        super.onResume()
        AppLog.i("MainActivity", "onResume")
    }
}
