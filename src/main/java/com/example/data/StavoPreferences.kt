/*
 * Persists the app's theme choice, the set of subscribed match ids and a capped, newest-first list
 * of reminder log entries in a private SharedPreferences file, and hands device uid lookups to
 * DeviceTracker. Reads fall back to defaults when data is missing or unreadable: dark theme, empty
 * set, empty list. Updates to the subscriptions and the log re-read the stored value, change a
 * copy and write the whole value back with apply().
 */
package com.example.data

import android.content.Context
import android.content.SharedPreferences
import com.example.ui.theme.StavoThemeMode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stores small persistent preferences and app-generated reminder history.
 */
class StavoPreferences(context: Context) {
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val devicePrefs: SharedPreferences = appContext.getSharedPreferences(DEVICE_PREFS_NAME, Context.MODE_PRIVATE)

    fun getOrCreateDeviceUid(): String {
        return DeviceTracker.getPersistentUid(appContext)
    }

    fun getThemeMode(): StavoThemeMode {
        val value = prefs.getString(KEY_THEME_MODE, StavoThemeMode.DARK.name) ?: StavoThemeMode.DARK.name
        // valueOf throws for a stored name that is not a StavoThemeMode constant; runCatching
        // turns that into DARK rather than a crash.
        return runCatching { StavoThemeMode.valueOf(value) }.getOrDefault(StavoThemeMode.DARK)
    }

    fun setThemeMode(mode: StavoThemeMode) {
        prefs.edit().putString(KEY_THEME_MODE, mode.name).apply()
    }

    fun getSubscribedMatchIds(): Set<String> {
        // Copies with toSet so callers never hold the set instance returned by getStringSet, which
        // SharedPreferences requires to stay unmodified.
        return prefs.getStringSet(KEY_SUBSCRIBED_MATCHES, emptySet())?.toSet() ?: emptySet()
    }

    fun isMatchSubscribed(matchId: String): Boolean = matchId in getSubscribedMatchIds()

    fun setMatchSubscribed(matchId: String, subscribed: Boolean): Set<String> {
        // A duplicate add or a remove of an absent id leaves the set unchanged, but it is still
        // written back; the returned set is exactly what was stored.
        val current = getSubscribedMatchIds().toMutableSet()
        if (subscribed) {
            current.add(matchId)
        } else {
            current.remove(matchId)
        }
        prefs.edit().putStringSet(KEY_SUBSCRIBED_MATCHES, current).apply()
        return current
    }

    fun addReminderLog(matchId: String, title: String, message: String) {
        val current = getReminderLogs().toMutableList()
        val now = System.currentTimeMillis()
        // Inserting at index 0 keeps the list newest-first, so take(30) drops the oldest entries:
        // 30 stored plus 1 new gives 31, and the last one is cut.
        current.add(
            0,
            ReminderLogItem(
                id = "rem-$matchId-$now",
                matchId = matchId,
                title = title,
                message = message,
                timestamp = now,
                formattedTime = SimpleDateFormat("MMM dd, hh:mm a", Locale.US).format(Date(now))
            )
        )

        // Keep only the newest 30 entries
        val trimmed = current.take(30)
        // Each entry is written with the same keys that getReminderLogs reads back.
        val json = JSONArray()
        trimmed.forEach { item ->
            json.put(
                JSONObject().apply {
                    put("id", item.id)
                    put("matchId", item.matchId)
                    put("title", item.title)
                    put("message", item.message)
                    put("timestamp", item.timestamp)
                    put("formattedTime", item.formattedTime)
                }
            )
        }
        prefs.edit().putString(KEY_REMINDER_LOGS, json.toString()).apply()
    }

    fun getReminderLogs(): List<ReminderLogItem> {
        // No stored value yet yields an empty list.
        val raw = prefs.getString(KEY_REMINDER_LOGS, null) ?: return emptyList()
        // Malformed JSON anywhere makes the whole read return an empty list.
        return runCatching {
            val json = JSONArray(raw)
            buildList {
                for (index in 0 until json.length()) {
                    // Non-object array elements are skipped, and missing fields fall back to
                    // defaults, such as id "rem-<index>" and timestamp 0.
                    val item = json.optJSONObject(index) ?: continue
                    add(
                        ReminderLogItem(
                            id = item.optString("id", "rem-$index"),
                            matchId = item.optString("matchId", ""),
                            title = item.optString("title", ""),
                            message = item.optString("message", ""),
                            timestamp = item.optLong("timestamp", 0L),
                            formattedTime = item.optString("formattedTime", "")
                        )
                    )
                }
            }
        }.getOrDefault(emptyList())
    }

    companion object {
        private const val PREFS_NAME = "stavo_app_prefs"
        private const val DEVICE_PREFS_NAME = "stavo_device_prefs"
        private const val KEY_THEME_MODE = "theme_mode"
        private const val KEY_SUBSCRIBED_MATCHES = "subscribed_match_ids"
        private const val KEY_REMINDER_LOGS = "reminder_logs"
    }
}
