package com.example.myapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** 自动吸附到 snapped 位置：220ms FastOutSlowIn tween。 */
internal suspend fun animateWheelToSnapped(
    wheelPosition: Animatable<Float, AnimationVector1D>,
    snapped: Float,
) = wheelPosition.animateTo(
    targetValue = snapped,
    animationSpec = tween(220, easing = FastOutSlowInEasing),
)
