/*
 * Fades the facet at index to full opacity over 180 ms; an index outside the list throws.
 */
package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

suspend fun facetAlphaAnimation(facetAlphas: List<Animatable<Float, AnimationVector1D>>, index: Int) {
    facetAlphas[index].animateTo(1f, tween(180))
}
