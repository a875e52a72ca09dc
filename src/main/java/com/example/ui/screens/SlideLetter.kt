package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Animates one letter's offset into place, delayed 100 ms per [index] so the
 * letters reveal in a cascade.
 */
internal suspend fun CoroutineScope.slideLetter(
    index: Int,
    offsetAnim: Animatable<Float, AnimationVector1D>,
    letterAlphas: List<Animatable<Float, AnimationVector1D>>,
) {
    // Index 3 waits 300 ms; a negative index gives no wait, as delay ignores non-positive values.
    delay(index.toLong() * 100L)
    // Fade runs concurrently with the slide.
    launch { fadeLetter(letterAlphas, index) }
    // The slide runs 420 ms, outlasting the 300 ms fade.
    offsetAnim.animateTo(0f, tween(durationMillis = 420, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
}
