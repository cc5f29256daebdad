package com.example.myapp.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Jumps straight to target without animating, cancelling any animation in progress.
 */
suspend fun animateQueueOffsetSnap(queueOffset: Animatable<Float, AnimationVector1D>, target: Float) {
    queueOffset.snapTo(target)
}
