package com.example.myapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/** 不插值，直接跳到目标位置。 */
internal suspend fun snapWheelPosition(
    wheelPosition: Animatable<Float, AnimationVector1D>,
    target: Float,
) = wheelPosition.snapTo(target)
