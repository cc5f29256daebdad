/*
 * Moves the queue offset to the target at once, without animating, inside a coroutine.
 */
package com.example.myapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

suspend fun resetQueueOffset(queueOffset: Animatable<Float, AnimationVector1D>, target: Float) {
    queueOffset.snapTo(target)
}
