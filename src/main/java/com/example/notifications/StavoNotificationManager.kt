/*
 * Creates the notification channel, schedules and cancels per-match kickoff alarms, and posts the
 * kickoff notification once MatchReminderReceiver fires. Across these steps a match is identified
 * by its id's hashCode: it is the alarm PendingIntent's request code, the tap PendingIntent's
 * request code and the notification id. Scheduling the same match again therefore replaces its
 * alarm, and cancelling can find that alarm. The extra keys defined here are the contract between
 * the alarm intent, the receiver and MainActivity. Scheduling and showing both call ensureChannel
 * first, so no separate setup call is needed.
 */
package com.example.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Build

import androidx.core.app.NotificationCompat

import com.example.MainActivity
import com.example.R
import com.example.data.MatchItem
import com.example.data.StavoPreferences

/**
 * Helper handling building channel, setting alarms, and displaying reminders.
 */
object StavoNotificationManager {

    /**
     * Once a channel is created, code cannot change its importance, so later calls with this id
     * keep the settings from its first creation.
     */
    const val CHANNEL_ID = "stavo_live_matches"
    const val CHANNEL_NAME = "STAVO Live Match & Score Alerts"
    
    /**
     * Shared by the alarm intent, the receiver that reads it, and the tap intent sent to
     * MainActivity.
     */
    const val EXTRA_MATCH_ID = "extra_match_id"
    const val EXTRA_MATCH_NAME = "extra_match_name"
    const val EXTRA_TEAM1_NAME = "extra_team1_name"
    const val EXTRA_TEAM2_NAME = "extra_team2_name"

    /**
     * Ensure the notification channel is set up.
     */
    fun ensureChannel(context: Context) {
        // Channels exist only from Android O; older versions rely on the builder's priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
            // The channel is created only when missing, so calls after the first do nothing.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel = NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "Kickoff reminders and live match alerts from STAVO"
                    enableLights(true)
                    lightColor = Color.parseColor("#2563EB")
                    enableVibration(true)
                }
                manager.createNotificationChannel(channel)
            }
        }
    }

    /**
     * Schedule match reminder at kickoff. If the kickoff is within the next 5 seconds or is in the past,
     * the reminder fires one minute from now instead.
     */
    fun scheduleMatchReminder(context: Context, match: MatchItem): Boolean {
        ensureChannel(context)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return false

        val currentTime = System.currentTimeMillis()
        // For example, a kickoff 3 s ahead or already past counts as immediate and fires at now +
        // 60 s, while a kickoff 10 s ahead keeps its own time.
        val isImmediate = match.startTimeEpochMillis <= currentTime + 5000
        
        val triggerTime = if (isImmediate) currentTime + 60000L else match.startTimeEpochMillis

        val intent = Intent(context, MatchReminderReceiver::class.java).apply {
            putExtra(EXTRA_MATCH_ID, match.id)
            putExtra(EXTRA_MATCH_NAME, match.matchName)
            putExtra(EXTRA_TEAM1_NAME, match.team1Name)
            putExtra(EXTRA_TEAM2_NAME, match.team2Name)
        }

        // Unique PendingIntent ID using hashcode of match ID
        val pendingIntentId = match.id.hashCode()
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code, so rescheduling a match updates its names, and the alarm set with it
        // replaces the earlier one.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            pendingIntentId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Schedule the alarm safely
        return runCatching {
            // This alarm can wake the device even while idle, but the system may delay it, and any
            // exception becomes a false return.
            alarmManager.setAndAllowWhileIdle(
                AlarmManager.RTC_WAKEUP,
                triggerTime,
                pendingIntent
            )
            true
        }.getOrElse {
            false
        }
    }

    /**
     * PendingIntent matching ignores extras, so an intent with only the receiver component plus
     * the same request code finds the scheduled alarm.
     */
    fun cancelMatchReminder(context: Context, matchId: String) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val intent = Intent(context, MatchReminderReceiver::class.java)
        // FLAG_NO_CREATE yields null when no matching PendingIntent exists, so cancelling an
        // unscheduled match does nothing.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            matchId.hashCode(),
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE
        )
        if (pendingIntent != null) {
            alarmManager.cancel(pendingIntent)
            // Cancelling the PendingIntent itself as well means a later FLAG_NO_CREATE lookup
            // returns null.
            pendingIntent.cancel()
        }
    }

    /**
     * The reminder is logged before posting, so the history keeps it even if notify fails.
     */
    fun showKickoffNotification(context: Context, matchId: String, matchName: String, team1Name: String, team2Name: String) {
        ensureChannel(context)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

        // A blank match name falls back to the team pair, e.g. "MATCH KICKOFF: Team A vs Team B".
        val title = "MATCH KICKOFF: ${if (matchName.isBlank()) "$team1Name vs $team2Name" else matchName}"
        val text = "$team1Name vs $team2Name is starting now! Tap to watch live in HD."

        // Save history log
        StavoPreferences(context).addReminderLog(matchId, title, text)

        // Pending Intent to open MainActivity on tap
        val intent = Intent(context, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context, and CLEAR_TOP
            // clears activities above an existing MainActivity.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(EXTRA_MATCH_ID, matchId)
        }
        // A per-match request code keeps each notification's tap intent, with its own match id
        // extra, separate.
        val pendingIntent = PendingIntent.getActivity(
            context,
            matchId.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stavo_logo)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setColor(Color.parseColor("#2563EB"))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
        val notification = builder.build()

        runCatching {
            // Reusing the id hash means a repeat reminder for a match replaces its earlier
            // notification, and any failure is swallowed.
            notificationManager.notify(matchId.hashCode(), notification)
        }
    }
}
