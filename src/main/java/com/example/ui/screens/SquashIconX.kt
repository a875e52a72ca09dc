/*
 * Widens the icon's horizontal scale to 1.1 over 360 ms, then returns it to 1 over 200 ms, with
 * the same timings as squashIconY.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

suspend fun squashIconX(iconSquashX: Animatable<Float, AnimationVector1D>) {
    iconSquashX.animateTo(1.1f, tween(360, easing = FastOutSlowInEasing))
    iconSquashX.animateTo(1f, tween(200, easing = FastOutSlowInEasing))
}
