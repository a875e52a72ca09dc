/*
 * Orders matches live-first by comparing isLive with the arguments swapped.
 */
package com.example.viewmodel

import com.example.data.MatchItem

import kotlin.comparisons.compareValues

/** Orders live matches before non-live ones. */
class MatchLiveDescendingComparator : Comparator<MatchItem> {
    override fun compare(a: MatchItem, b: MatchItem): Int {
        // If a is live and b is not, compareValues(false, true) is negative, so a sorts first.
        return compareValues(b.isLive, a.isLive)
    }
}
