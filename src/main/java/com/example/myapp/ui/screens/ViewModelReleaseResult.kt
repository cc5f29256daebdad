/*
 * Releases the view model when the disposable effect returning this result leaves composition or
 * restarts.
 */
package com.example.myapp.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.myapp.viewmodel.PlayerViewModel

class ViewModelReleaseResult(private val viewModel: PlayerViewModel) : DisposableEffectResult {
    override fun dispose() {
            viewModel.release()
        }
}
