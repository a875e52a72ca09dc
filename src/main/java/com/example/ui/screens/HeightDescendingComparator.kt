/*
 * Orders StreamQuality values by height, tallest first; equal heights compare as zero.
 */
package com.example.ui.screens

import java.util.Comparator
import kotlin.comparisons.compareValues

class HeightDescendingComparator : Comparator<StreamQuality> {
    override fun compare(a: StreamQuality, b: StreamQuality): Int =
        compareValues(b.height, a.height)
}
