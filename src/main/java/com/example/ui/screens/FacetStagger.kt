/*
 * Plays one facet's staggered entrance: after a delay based on its index, its alpha fade runs
 * alongside a scale pop to 1.06 and back to 1.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

suspend fun CoroutineScope.facetStagger(index: Int, anim: Animatable<Float, AnimationVector1D>, facetAlphas: List<Animatable<Float, AnimationVector1D>>) {
    // Index 3 waits 3 × 55 = 165 ms.
    delay(index * 55L)
    // Launched separately so the 180 ms fade overlaps the scale steps instead of delaying them.
    launch { facetAlphas[index].animateTo(1f, tween(180)) }
    anim.animateTo(1.06f, tween(200, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
    anim.animateTo(1f, tween(120, easing = FastOutSlowInEasing))
}
