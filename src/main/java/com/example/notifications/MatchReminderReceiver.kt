/*
 * Receives the alarm broadcast set up by StavoNotificationManager.scheduleMatchReminder, reads the
 * match extras it carries and asks that manager to post the kickoff notification.
 */
package com.example.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that listens for scheduled alarm triggers and shows the kickoff notification.
 */
class MatchReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val matchId = intent.getStringExtra(StavoNotificationManager.EXTRA_MATCH_ID) ?: ""
        val matchName = intent.getStringExtra(StavoNotificationManager.EXTRA_MATCH_NAME) ?: ""
        // Null or blank team names become placeholders, so the text always names two sides.
        val team1 = intent.getStringExtra(StavoNotificationManager.EXTRA_TEAM1_NAME).takeIf { !it.isNullOrBlank() } ?: "Team A"
        val team2 = intent.getStringExtra(StavoNotificationManager.EXTRA_TEAM2_NAME).takeIf { !it.isNullOrBlank() } ?: "Team B"

        // Without a match id nothing is shown.
        if (matchId.isNotBlank()) {
            StavoNotificationManager.showKickoffNotification(context, matchId, matchName, team1, team2)
        }
    }
}
