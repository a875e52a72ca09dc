/*
 * Moves the icon's vertical offset down to 16 and back to 0 as one suspending sequence.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun dropIcon(iconDropY: Animatable<Float, AnimationVector1D>) {
    // Strong ease-out over 380 ms; the 180 ms return starts only once this finishes.
    iconDropY.animateTo(16f, tween(380, easing = CubicBezierEasing(0.22f, 1f, 0.36f, 1f)))
    iconDropY.animateTo(0f, tween(180, easing = FastOutSlowInEasing))
}
