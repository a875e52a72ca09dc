package com.example.viewmodel

import com.example.data.MatchItem
import kotlin.comparisons.compareValues

// Breaks ties of the wrapped comparator by isUpcoming, upcoming items first.
class UpcomingThenByDescendingComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    /**
     * Casts only on a tie, so elements must be MatchItem; b before a puts true first.
     */
    override fun compare(a: T, b: T): Int {
        val previousCompare = comparator.compare(a, b)
        return if (previousCompare != 0) previousCompare
        else compareValues((b as MatchItem).isUpcoming, (a as MatchItem).isUpcoming)
    }
}
