/*
 * Five match-status filter choices, each carrying its display label text.
 */
package com.example.data

enum class MatchStatusFilter(val label: String) {
    ALL("All"),
    HOT("Hot"),
    LIVE("Live"),
    UPCOMING("Upcoming"),
    RECENT("Recent")
}
