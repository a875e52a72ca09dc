/*
 * Fetches two remote JSON documents, a legacy update/announcement feed and an app config, and
 * turns them into update and notice models. The suspend fetchers run blocking OkHttp calls on the
 * IO dispatcher. They hand successful, non-blank bodies to the companion parsers, which are pure
 * functions callable without an instance. Both parsers rely on compareVersions. Every failure path
 * collapses to an empty payload or null rather than throwing.
 */
package com.example.data

import android.content.Context
import com.example.security.NetworkSecurityGuard
import com.example.security.SecurityVault
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Each instance builds its own pair of OkHttp clients from the given context.
 */
class AppConfigService(context: Context) {

    companion object {
        /**
         * Both endpoints are getters, so SecurityVault is consulted on every request build rather
         * than once.
         */
        val UPDATES_ENDPOINT: String get() = SecurityVault.getUpdatesEndpoint()
        val APP_CONFIG_ENDPOINT: String get() = SecurityVault.getAppConfigEndpoint()

        /**
         * Any exception, such as malformed JSON, yields a payload with both fields null.
         */
        fun parseLegacyUpdatesJson(rawJson: String): LegacyUpdatePayload {
            return runCatching {
                val root = JSONObject(rawJson)
                val currentVersionName = "2.3"
                
                var parsedAppUpdate: AppUpdateInfo? = null
                // An update is only considered when the root flag is true and an app_update object
                // is present.
                if (root.optBoolean("has_active_update", false)) {
                    val u = root.optJSONObject("app_update")
                    if (u != null) {
                        val active = u.optBoolean("is_active", true)
                        val version = u.optString("version_name", "").trim()
                        val versionCode = u.optInt("version_code", 0)
                        val url = u.optString("download_url", "").trim()

                        // An entry is skipped only if its versionCode is at most 23 and its name
                        // is blank or not newer than 2.3. For example, code 23 with "2.3" compares
                        // to 0 and is skipped. Code 10 with "2.4" gives -1 and is kept. Code 24 is
                        // always kept.
                        val looksNotNewer = versionCode <= 23 && (version.isBlank() || compareVersions(currentVersionName, version) >= 0)
                        // A missing is_active counts as active, but a blank download URL always
                        // drops the update.
                        if (active && url.isNotBlank() && !looksNotNewer) {
                            // The "1.1.0" name fallback can only apply when versionCode exceeds
                            // 23, since blank names are otherwise filtered above.
                            parsedAppUpdate = AppUpdateInfo(
                                id = u.optInt("id", 0),
                                versionName = version.ifBlank { "1.1.0" },
                                versionCode = versionCode,
                                title = u.optString("title", "Update available").ifBlank { "Update available" },
                                description = u.optString("description", ""),
                                downloadUrl = url,
                                telegramUrl = u.optString("telegram_url", "").takeIf { it.isNotBlank() },
                                forceUpdate = u.optBoolean("force_update", false),
                                isActive = true
                            )
                        }
                    }
                }
                
                var parsedAnnouncement: AnnouncementInfo? = null
                if (root.optBoolean("has_active_dialog", false)) {
                    val d = root.optJSONObject("dialog")
                    // Unlike the config parser's dialog, is_active defaults to true here when
                    // absent.
                    if (d != null && d.optBoolean("is_active", true)) {
                        val message = d.optString("message", "").trim()
                        // A blank or whitespace-only message suppresses the announcement entirely.
                        if (message.isNotBlank()) {
                            parsedAnnouncement = AnnouncementInfo(
                                id = d.optInt("id", 0),
                                title = d.optString("title", "Notice").ifBlank { "Notice" },
                                message = message,
                                imageUrl = d.optString("image_url", "").takeIf { it.isNotBlank() },
                                buttonText = d.optString("button_text", "OK").ifBlank { "OK" },
                                buttonUrl = d.optString("button_url", "").takeIf { it.isNotBlank() },
                                cancelText = d.optString("cancel_text", "Cancel").ifBlank { "Cancel" },
                                cancelable = d.optBoolean("cancelable", true),
                                type = d.optString("type", "info").ifBlank { "info" },
                                isActive = true
                            )
                        }
                    }
                }
                
                LegacyUpdatePayload(parsedAppUpdate, parsedAnnouncement)
            }.getOrDefault(LegacyUpdatePayload(null, null))
        }

        /**
         * Returns null on parse failure or when ok is explicitly false. A missing ok counts as
         * true.
         */
        fun parseAppConfigJson(rawJson: String, currentVersion: String): AppConfigEvaluation? {
            return runCatching {
                val root = JSONObject(rawJson)
                val ok = root.optBoolean("ok", true)
                if (!ok) return@runCatching null

                val latest = root.optString("latest_version", "1.0.0").ifBlank { "1.0.0" }
                val min = root.optString("min_version", "1.0.0").ifBlank { "1.0.0" }
                val forceUpdateByPhp = root.optBoolean("force_update", false)
                // A missing, empty or whitespace-only update_url becomes null.
                val updateUrl = root.optString("update_url", "").trim().ifBlank { null }

                val latestCompare = compareVersions(currentVersion, latest)
                val minCompare = compareVersions(currentVersion, min)

                // With current 2.3, latest 2.5, min 2.4 and a URL, latestCompare and minCompare
                // are both -1, so the update is forced. With min 2.0 it is optional. Without a URL
                // neither flag is set, even below min.
                val isUpdateAvailable = latestCompare < 0 && !updateUrl.isNullOrBlank()
                val isForceUpdateRequired = isUpdateAvailable && (forceUpdateByPhp || minCompare < 0)
                val isOptionalUpdateAvailable = isUpdateAvailable && !isForceUpdateRequired

                val dialogJson = root.optJSONObject("dialog")
                // The dialog must carry enabled=true explicitly. A missing flag disables it.
                val dialog = if (dialogJson != null && dialogJson.optBoolean("enabled", false)) {
                    val message = dialogJson.optString("message", "").trim()
                    if (message.isBlank()) {
                        null
                    } else {
                        AppConfigNotice(
                            enabled = true,
                            title = dialogJson.optString("title", "Notice").ifBlank { "Notice" },
                            message = message,
                            buttonText = dialogJson.optString("button_text", "Learn more").ifBlank { "Learn more" },
                            buttonUrl = dialogJson.optString("button_url", "").trim().ifBlank { null },
                            dismissText = dialogJson.optString("dismiss_text", "Later").ifBlank { "Later" }
                        )
                    }
                } else {
                    null
                }

                AppConfigEvaluation(
                    isForceUpdate = isForceUpdateRequired,
                    isOptionalUpdate = isOptionalUpdateAvailable,
                    latestVersion = latest,
                    minVersion = min,
                    updateUrl = updateUrl,
                    notice = dialog
                )
            }.getOrNull()
        }

        /**
         * Strips a leading "v", splits on dots and keeps only the digits of each segment, so
         * "3-beta" reads as 3. A segment with no digits, or too many digits to fit an Int, counts
         * as 0. The shorter list is padded with zeros, so "v2.3" equals "2.3.0". The sign comes
         * from the first differing segment, so "2.10" is newer than "2.9".
         */
        fun compareVersions(v1: String, v2: String): Int {
            val parts1 = v1.trim().removePrefix("v").split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }
            val parts2 = v2.trim().removePrefix("v").split(".").map { it.filter { c -> c.isDigit() }.toIntOrNull() ?: 0 }

            val length = maxOf(parts1.size, parts2.size)
            for (i in 0 until length) {
                val p1 = parts1.getOrElse(i) { 0 }
                val p2 = parts2.getOrElse(i) { 0 }
                if (p1 != p2) return p1.compareTo(p2)
            }
            return 0
        }
    }

    /**
     * The hardening step receives the builder after the header interceptor is added and before
     * build().
     */
    private val configClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(AppHeaderInterceptor(context))
        .let { NetworkSecurityGuard.applyHardening(it, context) }
        .build()

    /**
     * Same setup as configClient but with longer timeouts for the updates feed.
     */
    private val updatesClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(15, TimeUnit.SECONDS)
        .followRedirects(true)
        .addInterceptor(AppHeaderInterceptor(context))
        .let { NetworkSecurityGuard.applyHardening(it, context) }
        .build()

    /**
     * execute() blocks, hence the IO dispatcher. Network or parse exceptions all become an empty
     * payload.
     */
    suspend fun fetchLegacyUpdates(): LegacyUpdatePayload = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(UPDATES_ENDPOINT)
                .header("User-Agent", DeviceTracker.getUserAgent())
                .header("Accept", "application/json")
                .get()
                .build()

            // use closes the response on every return path.
            updatesClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use LegacyUpdatePayload(null, null)
                // A null body becomes an empty string and is then rejected as blank.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use LegacyUpdatePayload(null, null)
                parseLegacyUpdatesJson(body)
            }
        }.getOrDefault(LegacyUpdatePayload(null, null))
    }

    /**
     * A null result covers non-2xx responses, empty bodies, network errors, malformed JSON and
     * ok=false alike.
     */
    suspend fun fetchAppConfig(): AppConfigEvaluation? = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(APP_CONFIG_ENDPOINT)
                .header("Accept", "application/json")
                .get()
                .build()

            configClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return@use null
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) return@use null
                // The current version is fixed at "2.3", the same value the legacy parser compares
                // against.
                parseAppConfigJson(body, currentVersion = "2.3")
            }
        }.getOrNull()
    }
}
