/*
 * Eases the play glyph's rotation back to zero over 380 ms and suspends until it settles.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween

internal suspend fun settleRotation(playRotation: Animatable<Float, AnimationVector1D>) {
    // These control points give a strong ease-out, so most of the turn happens early and the end
    // slows gently.
    playRotation.animateTo(0f, tween(durationMillis = 380, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
}
