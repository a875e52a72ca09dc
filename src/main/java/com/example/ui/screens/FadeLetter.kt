/*
 * Fades one letter's alpha, chosen from the list by index, to fully opaque over 300 ms.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun fadeLetter(
    letterAlphas: List<Animatable<Float, AnimationVector1D>>,
    index: Int,
) {
    // An index outside the list throws before any animation starts.
    letterAlphas[index].animateTo(1f, tween(durationMillis = 300, easing = FastOutSlowInEasing))
}
