/*
 * Animates the supplied alpha to fully opaque over 350 ms with fast-out-slow-in easing, suspending
 * the caller until the tween ends.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

/** Fades the logo chrome in. */
internal suspend fun splashChromeFade(chromeAlpha: Animatable<Float, AnimationVector1D>) {
    chromeAlpha.animateTo(1f, tween(350, easing = FastOutSlowInEasing))
}
