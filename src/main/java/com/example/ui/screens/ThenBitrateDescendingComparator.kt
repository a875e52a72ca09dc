/*
 * Wraps another StreamQuality comparator and breaks its ties by bitrate, highest first.
 */
package com.example.ui.screens

import java.util.Comparator
import kotlin.comparisons.compareValues

class ThenBitrateDescendingComparator(
    private val previous: Comparator<StreamQuality>,
) : Comparator<StreamQuality> {
    override fun compare(a: StreamQuality, b: StreamQuality): Int {
        val primary = previous.compare(a, b)
        // Bitrate decides only when previous returns a tie, for example two qualities of equal
        // height.
        if (primary != 0) return primary

        return compareValues(b.bitrate, a.bitrate)
    }
}
