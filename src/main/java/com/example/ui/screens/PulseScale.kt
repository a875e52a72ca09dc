package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After a delay, fades the play glyph in and settles its rotation concurrently,
 * while its scale bumps out to 1.12 and then settles back to 1.
 */
internal suspend fun CoroutineScope.pulseScale(
    playScale: Animatable<Float, AnimationVector1D>,
    playAlpha: Animatable<Float, AnimationVector1D>,
    playRotation: Animatable<Float, AnimationVector1D>,
) {
    // The launches follow the delay so fade and rotation start together with the scale bump.
    delay(460L)
    launch { fadeAlpha(playAlpha) }
    launch { settleRotation(playRotation) }
    playScale.animateTo(1.12f, tween(durationMillis = 260, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    // Starts only after 1.12 is reached, so scale takes 260 + 140 = 400 ms.
    playScale.animateTo(1f, tween(durationMillis = 140, easing = FastOutSlowInEasing))
}
