/*
 * Fades the icon's alpha to 1 over 160 ms at a constant rate, suspending until the fade ends or is
 * cancelled.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

suspend fun fadeInIcon(iconAlpha: Animatable<Float, AnimationVector1D>) {
    iconAlpha.animateTo(1f, tween(160, easing = LinearEasing))
}
