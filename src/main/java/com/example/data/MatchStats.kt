/*
 * Holds paired team-one and team-two match figures, each nullable, so any single figure may be
 * absent.
 */
package com.example.data

data class MatchStats(
    val possessionTeam1: Int?,
    val possessionTeam2: Int?,
    val shotsTeam1: Int?,
    val shotsTeam2: Int?,
    val cornersTeam1: Int?,
    val cornersTeam2: Int?,
    val foulsTeam1: Int?,
    val foulsTeam2: Int?
)
