/*
 * Describes one event within a match, tied to a team by its index.
 */
package com.example.data

data class MatchEvent(
    val id: String,
    val minuteOrOver: String,
    val teamIndex: Int,
    val title: String,
    val description: String,
    val type: String
)
