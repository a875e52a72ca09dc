/*
 * Waits 900 ms, then starts the chrome fade concurrently in the receiver scope and suspends while
 * progress fills to 1 over 1.6 s.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After a short delay, fades the chrome in while the loading progress fills up.
 */
internal suspend fun CoroutineScope.splashLoadingFill(
    loadingProgress: Animatable<Float, AnimationVector1D>,
    chromeAlpha: Animatable<Float, AnimationVector1D>,
) {
    delay(900)
    // The fade is launched and not awaited, so the 350 ms fade runs alongside the fill instead of
    // delaying it.
    launch { splashChromeFade(chromeAlpha) }
    loadingProgress.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 1_600,
            easing = CubicBezierEasing(0.35f, 0f, 0.2f, 1f),
        ),
    )
}
