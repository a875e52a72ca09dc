package com.example.ui.screens

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.tween

/**
 * Steps of the splash icon's drop: Bound0 falls from the start, then each odd step rises to a
 * bounce apex (235, 70, 24 design units) and each even step falls back to the ground. Falls
 * accelerate and rises slow down, and each step's time follows the square root of its height.
 * The squash animations reuse the same steps, so they change shape in step with the bounces.
 */
object DropPhysics {
    private val Fall = CubicBezierEasing(0.55f, 0f, 1f, 0.45f)
    private val Rise = CubicBezierEasing(0f, 0.55f, 0.45f, 1f)

    val Bound0: TweenSpec<Float> = tween(320, easing = Fall)
    val Bound1: TweenSpec<Float> = tween(220, easing = Rise)
    val Bound2: TweenSpec<Float> = tween(220, easing = Fall)
    val Bound3: TweenSpec<Float> = tween(120, easing = Rise)
    val Bound4: TweenSpec<Float> = tween(120, easing = Fall)
    val Bound5: TweenSpec<Float> = tween(70, easing = Rise)

    /** Last step to rest, also used by the letters. */
    val Settle: TweenSpec<Float> = tween(120, easing = FastOutSlowInEasing)

    /** One step of a letter's rise. */
    val Word: TweenSpec<Float> = tween(110, easing = FastOutSlowInEasing)
}
