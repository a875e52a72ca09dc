/*
 * Runs one coroutine per letter, pairing the two lists by index: each coroutine slides its offset
 * to zero, then fades its alpha in.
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

/**
 * Cascades each letter into place: slight upward offset → settle → opacity in.
 */
internal suspend fun CoroutineScope.splashLetterEntrance(
    letterOffsets: List<Animatable<Float, AnimationVector1D>>,
    letterAlphas: List<Animatable<Float, AnimationVector1D>>,
) {
    // Every letter waits 650 ms; the function returns right after the loop, because launch uses
    // the receiver scope and nothing waits for the letters.
    delay(650)
    letterOffsets.forEachIndexed { index, offsetAnim ->
        launch {
            // Stagger example: letter 3 starts 186 ms after the first one, which is 836 ms after
            // the call.
            delay(index * 62L)
            offsetAnim.animateTo(
                targetValue = 0f,
                animationSpec = tween(
                    durationMillis = 420,
                    easing = CubicBezierEasing(0.22f, 0f, 0.16f, 1f),
                ),
            )
            // The fade starts only after the 420 ms slide finishes, and letterAlphas needs an
            // entry for every offset index or this lookup throws.
            letterAlphas[index].animateTo(
                targetValue = 1f,
                animationSpec = tween(320, easing = FastOutSlowInEasing),
            )
        }
    }
}
