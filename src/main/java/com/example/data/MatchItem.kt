/*
 * Describes a match for display, and derives hot, ended and playable flags from its own fields on
 * every read.
 */
package com.example.data

data class MatchItem(
    val id: String,
    val category: String,
    val categoryIcon: String?,
    val leagueLogo: String?,
    val matchName: String,
    val team1Name: String,
    val team1Logo: String?,
    val team2Name: String,
    val team2Logo: String?,
    val startTime: String,
    val status: String,
    val state: String,
    val source: String,
    val isActive: Int,
    val team1Score: String,
    val team2Score: String,
    val elapsed: String,
    val isLive: Boolean,
    val isUpcoming: Boolean,
    val formattedTimeLabel: String,
    val servers: List<StreamServer>,
    val events: List<MatchEvent>,
    val stats: MatchStats?,
    val isNotificationSubscribed: Boolean,
    val startTimeEpochMillis: Long,
    val priority: Int = 0
) {
    /**
     * Any one rule makes a match hot: isActive is 2, live with a server, priority -1 with two
     * servers, or three servers; e.g. an upcoming match with three servers counts.
     */
    val isHot: Boolean 
        get() = isActive == 2 || (isLive && servers.isNotEmpty()) || (priority == -1 && servers.size >= 2) || servers.size >= 3
    /**
     * Ended is inferred only from the two flags, ignoring the status and state strings.
     */
    val isEnded: Boolean
        get() = !isLive && !isUpcoming
    val hasPlayableStreams: Boolean
        get() = servers.isNotEmpty()
}
