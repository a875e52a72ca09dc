/*
 * Fades the given alpha animatable to fully opaque over 200 ms and suspends until the animation
 * ends or is cancelled.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun fadeAlpha(playAlpha: Animatable<Float, AnimationVector1D>) {
    playAlpha.animateTo(1f, tween(durationMillis = 200))
}
