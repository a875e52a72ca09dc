/*
 * Narrows the icon's vertical scale to 0.9 over 360 ms, then returns it to 1 over 200 ms, with the
 * same timings as squashIconX.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun squashIconY(iconSquashY: Animatable<Float, AnimationVector1D>) {
    iconSquashY.animateTo(0.9f, tween(360, easing = FastOutSlowInEasing))
    iconSquashY.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
}
