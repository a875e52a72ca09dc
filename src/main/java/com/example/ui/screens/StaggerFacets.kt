package com.example.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * After a short delay, launches one animation per facet, passing each its index.
 */
internal suspend fun CoroutineScope.staggerFacets(
    facetScales: List<Animatable<Float, AnimationVector1D>>,
    facetAlphas: List<Animatable<Float, AnimationVector1D>>,
) {
    // Only the start waits; the function returns once all facets are launched, without waiting for
    // any to finish.
    delay(240L)
    facetScales.forEachIndexed { i, scale ->
        launch { facetStagger(i, scale, facetAlphas) }
    }
}
