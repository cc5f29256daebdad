/*
 * Paints an animated backdrop: a dark fill, then three translucent radial gradients whose centers
 * circle the canvas middle. A LaunchedEffect keyed on active runs every frame but writes the three
 * phase states only when 50 ms have passed since its last write. The Canvas reads those states, so
 * each write redraws it. Phases are computed from time elapsed since the first frame, so they do
 * not drift even though frames are skipped.
 */
package com.example.myapp.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

/**
 * Animated 背景：暗い固定色の上に、基調色と補助色のやわらかい円形グラデーションを3枚重ねて
 * ゆるやかに流動させる。[Canvas] で実装。
 *
 * フレームループは [withFrameNanos] ベースの [LaunchedEffect] で、
 * 50ms間隔に間引いて位相を更新し、再描画の負荷を抑えている。
 *
 * [flowSpeed] は標準1.0で約8〜12秒/周期の動きに対する倍率で、
 * ([coerceIn]で1/10倍〜10倍に制限)、位相は開始時刻からの経過時間で計算する。
 */
@Composable
fun FlowingBackground(
    baseColor: Color,
    modifier: Modifier = Modifier,
    active: Boolean = true,
    blurRadius: Float = 1f,
    flowSpeed: Float = 1f,
) {
    val circleSize = 0.55f
    val tau = (2.0 * PI).toFloat()

    // 位相は50ms(約20FPS)間隔でのみ書き換え、描画負荷を抑える。
    val phaseA = remember { mutableFloatStateOf(0f) }
    // Tau and zero mark the same point on the circle, and tau matches phaseB's value at elapsed
    // zero, where 1 - 0 = 1.
    val phaseB = remember { mutableFloatStateOf(tau) }
    val phaseC = remember { mutableFloatStateOf(0f) }

    // This is remembered outside the effect, so it survives toggling active. After a pause, the
    // phases jump to wherever total elapsed time puts them.
    var referenceNanos by remember { mutableStateOf(0L) }
    val throttleNanos = 50_000_000L

    // The effect is keyed only on active, so the loop reads speed through this state to pick up
    // new values without restarting.
    val currentSpeed by rememberUpdatedState(flowSpeed.coerceIn(0.1f, 10f))

    LaunchedEffect(active) {
        if (!active) return@LaunchedEffect
        // This is local to one run of the effect, so each restart resets throttling.
        var lastDrawNanos = 0L
        while (true) {
            withFrameNanos { currentNanos ->
                if (referenceNanos == 0L) {
                    referenceNanos = currentNanos
                }
                if (currentNanos - lastDrawNanos >= throttleNanos) {
                    lastDrawNanos = currentNanos
                    val elapsedMs = ((currentNanos - referenceNanos).toFloat() / 1_000_000f)
                    // Faster speed shortens periods. At speed 2, periodA is 4000 ms, so at 5000 ms
                    // elapsed phaseA = 1000/4000 × tau = tau/4.
                    val periodA = 8_000f / currentSpeed
                    val periodB = 10_000f / currentSpeed
                    val periodC = 12_000f / currentSpeed

                    phaseA.floatValue = (elapsedMs % periodA) / periodA * tau
                    // 2枚目は逆回転させる
                    phaseB.floatValue = (1f - (elapsedMs % periodB) / periodB) * tau
                    phaseC.floatValue = (elapsedMs % periodC) / periodC * tau
                }
            }
        }
    }

    // 補助色は基調色を固定色へ寄せて作る。
    val lighterTint = lerp(baseColor, Color(0xFF1ED760), 0.35f)
    val warmTint = lerp(baseColor, Color(0xFF8A63FF), 0.3f)

    Canvas(modifier = modifier) {
        // 暗い固定色を全面に敷き、その上に動くradial gradientを3層重ねる。
        drawRect(color = Color(0xFF080A0A))

        val w = size.width
        val h = size.height
        val longAxis = max(w, h)
        // This scales only the gradient radii, not the orbits.
        val safeBlur = blurRadius.coerceIn(0.1f, 5f)

        // Centers move on an ellipse scaled to the canvas. At phase 0, centerA sits at (0.88w,
        // 0.5h).
        val centerA = Offset(
            x = w * (0.5f + 0.38f * cos(phaseA.floatValue)),
            y = h * (0.5f + 0.38f * sin(phaseA.floatValue))
        )
        val centerB = Offset(
            x = w * (0.5f + 0.42f * cos(phaseB.floatValue)),
            y = h * (0.5f + 0.42f * sin(phaseB.floatValue))
        )
        val centerC = Offset(
            x = w * (0.5f + 0.32f * cos(phaseC.floatValue)),
            y = h * (0.5f + 0.32f * sin(phaseC.floatValue))
        )

        // Radii follow the longer side. A 1000×2000 canvas with blur 1 gives 2000 × 0.55 = 1100.
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(baseColor.copy(alpha = 0.55f), Color.Transparent),
                center = centerA,
                radius = longAxis * circleSize * safeBlur
            )
        )
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(lighterTint.copy(alpha = 0.42f), Color.Transparent),
                center = centerB,
                radius = longAxis * 0.45f * safeBlur
            )
        )
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(warmTint.copy(alpha = 0.3f), Color.Transparent),
                center = centerC,
                radius = longAxis * 0.38f * safeBlur
            )
        )
    }
}
