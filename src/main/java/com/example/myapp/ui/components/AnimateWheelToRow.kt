package com.example.myapp.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/**
 * 滚到 rowIndex 所在行的动画：280ms 线性 tween，显式指定目标。
 */
internal suspend fun animateWheelToRow(
    wheelPosition: Animatable<Float, AnimationVector1D>,
    rowIndex: Int,
) = wheelPosition.animateTo(
    targetValue = rowIndex.toFloat(),
    animationSpec = tween(280, easing = LinearEasing),
)
