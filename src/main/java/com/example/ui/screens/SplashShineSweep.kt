package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/** Sweeps the shine across the logo after a delay, overshooting past the end. */
internal suspend fun splashShineSweep(shineProgress: Animatable<Float, AnimationVector1D>) {
    delay(1_480)
    // Runs from 1480 ms to 2160 ms after the call. The 1.25 target carries the shine past 1.
    shineProgress.animateTo(
        targetValue = 1.25f,
        animationSpec = tween(680, easing = FastOutSlowInEasing),
    )
}
