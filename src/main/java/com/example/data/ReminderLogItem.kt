/*
 * One reminder log entry linked to a match by id, storing a raw timestamp beside separately held
 * formatted time text.
 */
package com.example.data

data class ReminderLogItem(
    val id: String,
    val matchId: String,
    val title: String,
    val message: String,
    val timestamp: Long,
    val formattedTime: String
)
