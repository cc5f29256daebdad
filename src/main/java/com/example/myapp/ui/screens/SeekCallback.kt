/*
 * Exposes the view model's seekTo as a function value taking a Long.
 */
package com.example.myapp.ui.screens

import com.example.myapp.viewmodel.PlayerViewModel

fun seekCallback(viewModel: PlayerViewModel): (Long) -> Unit = viewModel::seekTo
