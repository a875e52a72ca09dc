/*
 * Downloads a JSON feed of sports matches and turns it into match items plus per-category counts
 * for the app. The suspend fetch runs on the IO dispatcher and sends one GET through a shared
 * OkHttp client. It hands the body to the companion's pure parser, which is public and can run
 * without a network. That parser tries several known layouts, normalizes each match's fields (with
 * fallback key names), derives live, upcoming and ended state, collects stream links, and then
 * merges the server's category list with counts built from the parsed matches. Any failure,
 * including malformed JSON, comes back as an error result rather than an exception.
 */
package com.example.data

import android.content.Context
import com.example.security.NetworkSecurityGuard
import com.example.security.SecurityVault
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A null context is accepted: there are then no stored preferences, so no match is marked as
 * subscribed, and the interceptor and hardening get null as well.
 */
class StavoRepository(context: Context?) {
    /**
     * Only read when a feed loads, to mark which matches the user subscribed to.
     */
    private val preferences = context?.let { StavoPreferences(it) }
    
    /**
     * One client serves every call of this instance. The timeouts, redirect policy and header
     * interceptor are set on the builder before it passes through the hardening step, and only
     * then is it built.
     */
    private val client = NetworkSecurityGuard.applyHardening(
        OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(AppHeaderInterceptor(context, preferences)),
        context
    ).build()

    /**
     * Every outcome comes back as a result value. HTTP errors and blank bodies return early inside
     * the block, and anything thrown (network, parsing) is caught and turned into a sanitized
     * error message with a generic fallback text.
     */
    suspend fun fetchMatchesFeed(): FeedLoadResult = withContext(Dispatchers.IO) {
        runCatching {
            val request = Request.Builder()
                .url(MATCHES_ENDPOINT)
                .header("User-Agent", DeviceTracker.getUserAgent())
                .header("Accept", "application/json")
                .header("Cache-Control", "no-cache, no-store")
                .get()
                .build()

            // use closes the response on every path, including the early returns from inside the
            // lambda.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status returns at once, and the body is never read.
                    return@withContext FeedLoadResult.Error(
                        "Server returned HTTP ${response.code}. Please try again shortly."
                    )
                }

                // A missing body and a whitespace-only body both end up blank here.
                val raw = response.body?.string()?.trim().orEmpty()
                if (raw.isBlank()) {
                    return@withContext FeedLoadResult.Error("Received empty response from events API.")
                }

                // Subscriptions are read at fetch time, so each match's notification flag reflects
                // the preference state at that moment.
                val subscribed = preferences?.getSubscribedMatchIds() ?: emptySet()
                return@withContext FeedLoadResult.Success(
                    parseMatchesResponse(rawJson = raw, subscribedIds = subscribed)
                )
            }
        }.getOrElse { error ->
            FeedLoadResult.Error(
                NetworkSecurityGuard.sanitizeErrorMessage(error, "Unable to reach live events feed.")
            )
        }
    }

    companion object {
        /**
         * Read from the vault on each access instead of being stored, so whatever that call
         * returns at request time is what is used.
         */
        val MATCHES_ENDPOINT: String
            get() = SecurityVault.getMatchesEndpoint()

        /**
         * Categories from the API and from match items are matched through this key, e.g. "  Ice
         * Hockey " becomes "ice hockey".
         */
        fun normalizeCategoryKey(raw: String): String {
            return raw.trim().lowercase().replace(Regex("\\s+"), " ")
        }

        /**
         * Pure and side-effect free. nowMillis is a parameter so the upcoming check can be tested
         * with a fixed clock. Malformed JSON throws JSONException from the tokenizer, but a
         * well-formed document in an unknown layout yields empty lists.
         */
        @Throws(JSONException::class)
        fun parseMatchesResponse(
            rawJson: String,
            subscribedIds: Set<String> = emptySet(),
            nowMillis: Long = System.currentTimeMillis()
        ): MatchesFeedPayload {
            val content = rawJson.trim()
            if (content.isBlank()) {
                return MatchesFeedPayload(emptyList(), emptyList())
            }

            // The root can be an object, an array or a bare scalar. A scalar gives neither matches
            // nor categories.
            val root = JSONTokener(content).nextValue()
            // Kept apart from the match lookup below because the category lookup also needs to
            // know whether a top-level list was found.
            val topLevelMatches = (root as? JSONObject)?.let { obj ->
                obj.optJSONArray("matches")
                    ?: obj.optJSONArray("data")
                    ?: obj.optJSONArray("events")
                    ?: obj.optJSONArray("items")
                    ?: obj.optJSONArray("results")
            }
            // Lookup order for an object root: the five top-level names, then three names under a
            // nested "data" object, then the first array-valued key other than "categories" in
            // keys() iteration order. For example, {"data":{"matches":[…]}} misses every top-level
            // name, because "data" holds an object rather than an array, and resolves at the
            // nested "matches".
            val matchesArray = when (root) {
                is JSONObject -> {
                    topLevelMatches
                        ?: root.optJSONObject("data")?.optJSONArray("matches")
                        ?: root.optJSONObject("data")?.optJSONArray("items")
                        ?: root.optJSONObject("data")?.optJSONArray("events")
                        ?: root.keys().asSequence()
                            .filterNot { it.equals("categories", ignoreCase = true) }
                            .mapNotNull { key -> root.optJSONArray(key) }
                            .firstOrNull()
                }
                is JSONArray -> root
                else -> null
            }

            // Entries that aren't objects, or that parseSingleMatch rejects (hidden or inactive),
            // are skipped. The array index still advances, so the fallback ids stay tied to
            // positions in the source array.
            val matchItems = mutableListOf<MatchItem>()
            if (matchesArray != null) {
                for (i in 0 until matchesArray.length()) {
                    val obj = matchesArray.optJSONObject(i) ?: continue
                    val match = parseSingleMatch(obj, i, subscribedIds, nowMillis) ?: continue
                    matchItems += match
                }
            }

            // Categories come only from an object root. A bare array root gets all of its
            // categories built from the matches.
            val apiCategories = mutableListOf<SportCategory>()
            val categoriesArray = when (root) {
                is JSONObject -> {
                    // Nested "data" categories are only consulted when no top-level match list exists
                    root.optJSONArray("categories")
                        ?: root.optJSONObject("meta")?.optJSONArray("categories")
                        ?: if (topLevelMatches == null) {
                            // For instance {"data":{"matches":[…],"categories":[…]}} reaches this
                            // branch, because "data" is an object and so topLevelMatches stayed
                            // null.
                            root.optJSONObject("data")?.optJSONArray("categories")
                        } else {
                            null
                        }
                }
                else -> null
            }

            if (categoriesArray != null) {
                for (i in 0 until categoriesArray.length()) {
                    val obj = categoriesArray.optJSONObject(i) ?: continue
                    // Entries with no usable name under any of the three keys are dropped, because
                    // the key derived from the name is what links them to matches.
                    val name = obj.optString("category_name", "")
                        .ifBlank { obj.optString("category", "") }
                        .ifBlank { obj.optString("name", "") }
                        .trim()
                    if (name.isBlank()) continue
                    val key = normalizeCategoryKey(name)
                    val icon = obj.optString("icon_url", "")
                        .ifBlank { obj.optString("icon", "") }
                        .trim()
                        .ifBlank { null }

                    // The server's counts are kept only as a fallback. buildCategoriesList
                    // replaces them whenever parsed matches exist for the category.
                    val totalEvents = obj.optInt("total_events", obj.optInt("visible_events", 0))
                    val liveEvents = obj.optInt("live_events", 0)
                    // An explicit has_live wins. Otherwise it follows live_events, so
                    // {"live_events":2} gives true.
                    val hasLive = obj.optBoolean("has_live", liveEvents > 0)

                    apiCategories += SportCategory(
                        name = name,
                        key = key,
                        iconUrl = icon,
                        totalEvents = totalEvents,
                        liveEvents = liveEvents,
                        hasLive = hasLive
                    )
                }
            }

            return MatchesFeedPayload(
                matches = matchItems,
                categories = buildCategoriesList(matchItems, apiCategories)
            )
        }

        /**
         * API categories come first, in server order, followed by match-only categories in groupBy
         * order, which is the order each key first appears among the matches. Example: the API
         * lists Football (total 10) and Tennis (total 0), and the matches are 3 football games (1
         * live) and 2 cricket games. The result is Football 3/1 live, then Cricket 2/0. Tennis is
         * left out because it has neither matches nor a server total.
         */
        private fun buildCategoriesList(
            matches: List<MatchItem>,
            apiCategories: List<SportCategory>
        ): List<SportCategory> {
            // Grouping uses the same normalization as the category keys, so "Football" and
            // "football " fall into one group.
            val grouped = matches.groupBy { item -> normalizeCategoryKey(item.category) }
            val categories = mutableListOf<SportCategory>()
            val processedKeys = mutableSetOf<String>()

            // The aggregate "all"/"all sports" entries are skipped before they are recorded in
            // processedKeys. Matches whose category normalizes to one of those keys therefore
            // still form their own group in the second loop.
            apiCategories.forEach { apiCat ->
                if (apiCat.key.isBlank() || apiCat.key == "all sports" || apiCat.key == "all") return@forEach
                processedKeys += apiCat.key

                val items = grouped[apiCat.key] ?: emptyList()
                // When matches exist they override the server's counts entirely. When none do, the
                // server's numbers are kept as they are.
                val computedTotal = if (items.isNotEmpty()) items.size else apiCat.totalEvents
                val computedLive = if (items.isNotEmpty()) items.count { it.isLive } else apiCat.liveEvents
                val computedHasLive = computedLive > 0 || apiCat.hasLive

                // A category with no parsed matches survives only if the server reported events
                // for it.
                if (computedTotal > 0 || apiCat.totalEvents > 0) {
                    categories += apiCat.copy(
                        totalEvents = computedTotal,
                        liveEvents = computedLive,
                        hasLive = computedHasLive
                    )
                }
            }

            // Adds only groups the API didn't list. A blank key from an empty category string is
            // possible, though parseSingleMatch defaults categories to "Others".
            grouped.forEach { (key, items) ->
                if (key !in processedKeys && items.isNotEmpty()) {
                    // The group's display name and icon come from its first member that has them,
                    // because the key itself is lowercased.
                    val name = items.first().category.ifBlank { "Others" }
                    val icon = items.firstNotNullOfOrNull { it.categoryIcon }
                    val live = items.count { it.isLive }
                    
                    categories += SportCategory(
                        name = name,
                        key = key,
                        iconUrl = icon,
                        totalEvents = items.size,
                        liveEvents = live,
                        hasLive = live > 0
                    )
                }
            }

            return categories
        }

        /**
         * Returns null only for entries marked invisible or inactive. Every other field falls back
         * to a default, so any visible, active object produces an item. index is the position in
         * the feed array and is used for the fallback id.
         */
        private fun parseSingleMatch(
            obj: JSONObject,
            index: Int,
            subscribedIds: Set<String>,
            nowMillis: Long,
        ): MatchItem? {
            // A missing "visible" counts as visible.
            val visible = obj.optBoolean("visible", true)
            if (!visible) return null

            // Only a value that ends up exactly 0 hides the match. Examples: false and "0" hide
            // it, while true, 2, "yes" and an absent key all keep it, since unparseable strings
            // default to 1.
            val isActive = if (obj.has("is_active")) {
                when (val raw = obj.opt("is_active")) {
                    is Boolean -> if (raw) 1 else 0
                    is Int -> raw
                    is Number -> raw.toInt()
                    is String -> raw.trim().toIntOrNull() ?: 1
                    else -> 1
                }
            } else {
                1
            }
            if (isActive == 0) return null

            val priority = obj.optInt("priority", 0)

            // The positional fallback "m-3" changes whenever the feed reorders, so a subscription
            // stored against it may not match later.
            val id = obj.optString("id", "")
                .ifBlank { obj.optString("ext_id", "") }
                .ifBlank { obj.optString("match_id", "") }
                .trim()
                .ifBlank { "m-$index" }

            // "Others" is also the name a match-only category group ends up with.
            val category = obj.optString("category", "")
                .ifBlank { obj.optString("sport", "") }
                .ifBlank { obj.optString("category_name", "") }
                .trim()
                .ifBlank { "Others" }

            val categoryIcon = obj.optString("category_icon", "")
                .ifBlank { obj.optString("icon_url", "") }
                .trim()
                .ifBlank { null }

            val leagueLogo = obj.optString("league_logo", "")
                .ifBlank { obj.optString("eventLogo", "") }
                .ifBlank { obj.optString("tournament_logo", "") }
                .trim()
                .ifBlank { null }

            // With no name under any of the five keys, the category doubles as the title.
            val matchName = obj.optString("league_name", "")
                .ifBlank { obj.optString("match_name", "") }
                .ifBlank { obj.optString("eventName", "") }
                .ifBlank { obj.optString("league", "") }
                .ifBlank { obj.optString("title", "") }
                .trim()
                .ifBlank { category }

            val team1Name = obj.optString("team1_name", "")
                .ifBlank { obj.optString("home_team", "") }
                .ifBlank { obj.optString("teamAName", "") }
                .ifBlank { obj.optString("team_a", "") }
                .trim()
                .ifBlank { "Team 1" }

            val team1Logo = obj.optString("team1_logo", "")
                .ifBlank { obj.optString("home_logo", "") }
                .ifBlank { obj.optString("teamAFlag", "") }
                .trim()
                .ifBlank { null }

            val team2Name = obj.optString("team2_name", "")
                .ifBlank { obj.optString("away_team", "") }
                .ifBlank { obj.optString("teamBName", "") }
                .ifBlank { obj.optString("team_b", "") }
                .trim()
                .ifBlank { "Team 2" }

            val team2Logo = obj.optString("team2_logo", "")
                .ifBlank { obj.optString("away_logo", "") }
                .ifBlank { obj.optString("teamBFlag", "") }
                .trim()
                .ifBlank { null }

            val startTimeRaw = obj.optString("start_time", "")
                .ifBlank { obj.optString("event_time", "") }
                .ifBlank { obj.optString("kickoff", "") }
                .ifBlank { obj.optString("match_time", "") }
                .ifBlank { obj.optString("time", "") }
                .trim()

            val dateRaw = obj.optString("date", "")
                .ifBlank { obj.optString("match_date", "") }
                .trim()

            val startTimestampRaw = obj.optLong("start_timestamp", 0L).takeIf { it > 0 }
                ?: obj.optLong("timestamp", 0L).takeIf { it > 0 }
                ?: obj.optLong("time_epoch", 0L).takeIf { it > 0 }
                ?: 0L

            val statusRaw = obj.optString("status", "").trim()
            val stateRaw = obj.optString("state", "").trim()
            val sourceRaw = obj.optString("source", "").trim()

            // A score that reads as the text "null" (any case) is blanked so it is never shown as
            // a score.
            val team1Score = obj.optString("team1_score", "")
                .ifBlank { obj.optString("home_score", "") }
                .trim()
                .let { if (it.equals("null", true)) "" else it }

            val team2Score = obj.optString("team2_score", "")
                .ifBlank { obj.optString("away_score", "") }
                .trim()
                .let { if (it.equals("null", true)) "" else it }

            val elapsed = obj.optString("elapsed", "")
                .ifBlank { obj.optString("minute", "") }
                .ifBlank { obj.optString("live_time", "") }
                .trim()
                .let { if (it.equals("null", true)) "" else it }

            // Computed before the status flags because isUpcoming falls back to comparing it with
            // nowMillis. A value of 0 means no time could be parsed.
            val parsedEpochMillis = parseStartTimeMillis(dateRaw, startTimeRaw, startTimestampRaw)
            
            val statusUpper = statusRaw.uppercase()
            val stateUpper = stateRaw.uppercase()
            // Substring matches on either field, so "ENDED", "FT" and "Match Finished" all count.
            // Ended takes precedence over every live signal.
            val isEnded = listOf("END", "FT", "FINISH", "COMPLETED", "CLOSED").any { statusUpper.contains(it) || stateUpper.contains(it) }
            
            // Live needs not-ended plus any text marker or an is_live flag. For example status
            // "2H" with state "" is live.
            val isLive = !isEnded && (
                statusRaw.equals("Live", ignoreCase = true) || 
                stateRaw.equals("Ongoing", ignoreCase = true) || 
                listOf("LIVE", "ONGOING", "INPLAY", "IN_PLAY", "1H", "2H", "HT", "PLAYING").any { statusUpper.contains(it) || stateUpper.contains(it) }
                || obj.optBoolean("is_live", false)
            )
            
            // Upcoming is the lowest precedence: not live, not ended, and either a marker or a
            // parsed start time later than nowMillis. With no status and a past start time, all
            // three flags are false.
            val isUpcoming = !isLive && !isEnded && (
                statusRaw.equals("Upcoming", ignoreCase = true) || 
                stateRaw.equals("Upcoming", ignoreCase = true) || 
                listOf("UPCOMING", "SOON", "SCHEDULED", "NS", "NOT_STARTED").any { statusUpper.contains(it) || stateUpper.contains(it) }
                || obj.optBoolean("is_upcoming", false)
                || parsedEpochMillis > nowMillis
            )

            val timeLabel = formatMatchTimeLabel(
                startTimeRaw = startTimeRaw,
                epochMillis = parsedEpochMillis,
                isLive = isLive,
                isUpcoming = isUpcoming,
                elapsed = elapsed
            )

            val streams = parseStreamServers(obj)
            val events = parseMatchEvents(obj.optJSONArray("events"))
            val stats = parseMatchStats(obj.optJSONObject("stats"))
            
            // A server-supplied status is passed through unchanged. A synthesized one appears only
            // when it is blank, and "ENDED" is then the catch-all even when no end marker was
            // seen.
            val finalStatus = if (statusRaw.isBlank()) {
                if (isLive) "LIVE" else if (isUpcoming) "UPCOMING" else "ENDED"
            } else {
                statusRaw
            }

            val subscribed = subscribedIds.contains(id)

            return MatchItem(
                id = id,
                category = category,
                categoryIcon = categoryIcon,
                leagueLogo = leagueLogo,
                matchName = matchName,
                team1Name = team1Name,
                team1Logo = team1Logo,
                team2Name = team2Name,
                team2Logo = team2Logo,
                startTime = startTimeRaw,
                status = finalStatus,
                state = stateRaw,
                source = sourceRaw,
                isActive = isActive,
                team1Score = team1Score,
                team2Score = team2Score,
                elapsed = elapsed,
                isLive = isLive,
                isUpcoming = isUpcoming,
                formattedTimeLabel = timeLabel,
                servers = streams,
                events = events,
                stats = stats,
                isNotificationSubscribed = subscribed,
                startTimeEpochMillis = parsedEpochMillis,
                priority = priority
            )
        }

        /**
         * Matches keys like "link1" or "link12" and captures the number.
         */
        private val LINK_KEY_REGEX = Regex("^link(\\d+)$")

        /**
         * Collects links from three sources in a fixed order: the streams/servers array, numbered
         * linkN keys in ascending numeric order, and a single stream_url/url field. A URL seen in
         * an earlier source is skipped in later ones. Default labels number accepted servers, so
         * rejected or duplicate links leave no gaps.
         */
        private fun parseStreamServers(obj: JSONObject): List<StreamServer> {
            val servers = mutableListOf<StreamServer>()
            val seenUrls = mutableSetOf<String>()

            // Entries may be objects with a URL and label, or bare URL strings. Other types are
            // ignored.
            val streamsArray = obj.optJSONArray("streams")
                ?: obj.optJSONArray("servers")
            if (streamsArray != null) {
                for (i in 0 until streamsArray.length()) {
                    val entry = streamsArray.opt(i)
                    when (entry) {
                        is JSONObject -> {
                            var rawUrl = entry.optString("url", "")
                                .ifBlank { entry.optString("clean_url", "") }
                                .ifBlank { entry.optString("stream_url", "") }
                                .ifBlank { entry.optString("link", "") }
                                .trim()
                            val authKeys = entry.optString("auth_keys", "")
                                .ifBlank { entry.optString("pipe_info", "") }
                                .trim()
                            
                            if (!rawUrl.contains("|") && authKeys.isNotBlank()) {
                                rawUrl = "$rawUrl|$authKeys"
                            }

                            // Computed before validation, but "Server N" still uses the count of
                            // servers accepted so far.
                            val label = entry.optString("label", "")
                                .ifBlank { entry.optString("name", "") }
                                .ifBlank { entry.optString("title", "") }
                                .trim()
                                .ifBlank { "Server ${servers.size + 1}" }

                            if (isValidCandidateUrl(rawUrl)) {
                                val dedupKey = dedupKey(rawUrl)
                                // add returns false for a key already seen, which drops the
                                // duplicate.
                                if (seenUrls.add(dedupKey)) {
                                    servers += StreamServer(label, rawUrl)
                                }
                            }
                        }
                        is String -> {
                            val rawUrl = entry.trim()
                            if (isValidCandidateUrl(rawUrl) && seenUrls.add(dedupKey(rawUrl))) {
                                servers += StreamServer("Server ${servers.size + 1}", rawUrl)
                            }
                        }
                    }
                }
            }

            // Names in this array are matched by position, so link1 reads element 0.
            val linkNamesArray = obj.optJSONArray("link_names")
            // A numeric sorted set, so link2 comes before link10 and a repeated number is visited
            // once.
            val linkIndices = obj.keys().asSequence()
                .mapNotNull { key -> 
                    val match = LINK_KEY_REGEX.matchEntire(key)
                    match?.groupValues?.get(1)?.toIntOrNull()
                }
                .toSortedSet()

            for (index in linkIndices) {
                val linkUrl = obj.optString("link$index", "").trim()
                if (!isValidCandidateUrl(linkUrl)) continue
                val dedupKey = dedupKey(linkUrl)
                if (!seenUrls.add(dedupKey)) continue

                val nameFromArray = linkNamesArray?.optJSONObject(index - 1)?.optString("name", "")
                val linkName = obj.optString("link${index}_name", "")
                    .ifBlank { obj.optString("link${index}_label", "") }
                    .ifBlank { nameFromArray ?: "" }
                    .trim()
                    .ifBlank { "Server ${servers.size + 1}" }

                servers += StreamServer(linkName, linkUrl)
            }

            // The match object's own URL fields come last, so this link is added only if no
            // earlier source produced the same link.
            val singleUrl = obj.optString("stream_url", "")
                .ifBlank { obj.optString("url", "") }
                .trim()
            if (isValidCandidateUrl(singleUrl)) {
                val dedupKey = dedupKey(singleUrl)
                if (seenUrls.add(dedupKey)) {
                    servers += StreamServer("Main HD", singleUrl)
                }
            }

            return servers
        }

        /**
         * Collapses "…?|params" and "…|params" into one key, so the same link written both ways is
         * added once.
         */
        private fun dedupKey(url: String): String {
            return url.replace("?|", "|").trim()
        }

        private fun isValidCandidateUrl(rawUrl: String): Boolean {
            if (rawUrl.isBlank()) return false
            val cleanUrl = rawUrl.substringBefore("|").substringBefore("?|").trim().lowercase()
            if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) return false
            val invalidMarkers = listOf("no.link", "no_link", "no-link", "nolink", "placeholder")
            if (invalidMarkers.any { cleanUrl.contains(it) }) return false
            val localHostPrefixes = listOf("http://localhost", "https://localhost", "http://127.0.0.1", "https://127.0.0.1")
            return localHostPrefixes.none { cleanUrl.startsWith(it) }
        }

        /**
         * A null array gives an empty list. Non-object entries are skipped, though their index
         * still numbers later fallback ids ("ev-2" stays at position 2).
         */
        private fun parseMatchEvents(eventsArray: JSONArray?): List<MatchEvent> {
            if (eventsArray == null) return emptyList()
            val events = mutableListOf<MatchEvent>()
            for (i in 0 until eventsArray.length()) {
                val e = eventsArray.optJSONObject(i) ?: continue
                // Each field reads the snake_case key first and the camelCase key second.
                // Defaults: team 1 and type "info".
                events += MatchEvent(
                    id = e.optString("id", "ev-$i"),
                    minuteOrOver = e.optString("minute", e.optString("minuteOrOver", "")),
                    teamIndex = e.optInt("team_index", e.optInt("teamIndex", 1)),
                    title = e.optString("title", ""),
                    description = e.optString("description", ""),
                    type = e.optString("type", "info")
                )
            }
            return events
        }

        /**
         * Returns null only when there is no stats object. An empty object still gives an instance
         * whose fields are all null.
         */
        private fun parseMatchStats(statsObj: JSONObject?): MatchStats? {
            if (statsObj == null) return null
            return MatchStats(
                possessionTeam1 = statsObj.optIntOrNull("possession_team1", "possessionTeam1"),
                possessionTeam2 = statsObj.optIntOrNull("possession_team2", "possessionTeam2"),
                shotsTeam1 = statsObj.optIntOrNull("shots_team1", "shotsTeam1"),
                shotsTeam2 = statsObj.optIntOrNull("shots_team2", "shotsTeam2"),
                cornersTeam1 = statsObj.optIntOrNull("corners_team1", "cornersTeam1"),
                cornersTeam2 = statsObj.optIntOrNull("corners_team2", "cornersTeam2"),
                foulsTeam1 = statsObj.optIntOrNull("fouls_team1", "foulsTeam1"),
                foulsTeam2 = statsObj.optIntOrNull("fouls_team2", "foulsTeam2")
            )
        }

        /**
         * Returns the first key whose value converts to an Int. optInt gives the sentinel for
         * values it cannot convert (e.g. "abc"), so the loop moves on to the alternate spelling,
         * and null means none of the keys worked.
         */
        private fun JSONObject.optIntOrNull(vararg keys: String): Int? {
            for (key in keys) {
                if (has(key) && !isNull(key)) {
                    val value = optInt(key, Int.MIN_VALUE)
                    if (value != Int.MIN_VALUE) return value
                }
            }
            return null
        }

        /**
         * Resolution order: a usable epoch number, then date/time text against full patterns in
         * UTC, then time-only text placed on today's UTC date. Returns 0 when nothing parses.
         */
        fun parseStartTimeMillis(
            dateRaw: String,
            raw: String,
            fallbackEpoch: Long,
        ): Long {
            // Values above 10^12 are taken as milliseconds and values above 10^9 as seconds, so
            // 1714588200 becomes 1714588200000. Smaller positive values are ignored and the text
            // is tried instead.
            if (fallbackEpoch > 1_000_000_000_000L) return fallbackEpoch
            if (fallbackEpoch > 1_000_000_000L) return fallbackEpoch * 1000L

            val cleanRaw = raw.trim()
            val cleanDate = dateRaw.trim()

            // Example: date "2024-05-01" with time "18:30" gives candidates "2024-05-01 18:30",
            // "18:30" and "2024-05-01". The first one parses as 18:30 UTC that day through
            // "yyyy-MM-dd HH:mm".
            val candidates = mutableListOf<String>()
            // Text that already looks like a full timestamp (a space or a 'T') is tried first,
            // before any date is prepended to it.
            if (cleanRaw.contains(" ") || cleanRaw.contains("T")) {
                candidates += cleanRaw
            }
            // The date is skipped when the time text already contains it, so the date is never
            // doubled.
            if (cleanDate.isNotBlank() && cleanRaw.isNotBlank() && !cleanRaw.contains(cleanDate)) {
                candidates += "$cleanDate $cleanRaw"
            }
            if (cleanRaw.isNotBlank() && cleanRaw !in candidates) {
                candidates += cleanRaw
            }
            if (cleanDate.isNotBlank() && cleanDate !in candidates) {
                candidates += cleanDate
            }

            if (candidates.isEmpty()) return 0L

            // Order matters because SimpleDateFormat.parse may stop before the end of the text. If
            // "yyyy-MM-dd" came earlier, it would accept "2024-05-01 18:30" and drop the time.
            // For the same reason the 12-hour patterns are tried first, before a 24-hour one stops
            // ahead of " PM". Every pattern is read as UTC.
            val patterns = listOf(
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss",
                "dd/MM/yyyy HH:mm:ss",
                "dd/MM/yyyy HH:mm",
                "dd-MM-yyyy HH:mm:ss",
                "dd-MM-yyyy HH:mm",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd hh:mm a",
                "yyyy-MM-dd h:mm a",
                "dd/MM/yyyy hh:mm a",
                "dd/MM/yyyy h:mm a",
                "dd-MM-yyyy hh:mm a",
                "dd-MM-yyyy h:mm a",
                "yyyy/MM/dd HH:mm:ss",
                "yyyy/MM/dd HH:mm",
                "MMM dd, yyyy HH:mm",
                "MMM dd, yyyy hh:mm a",
                "dd MMM yyyy HH:mm",
                "dd MMM yyyy hh:mm a",
                "yyyy-MM-dd",
                "dd/MM/yyyy"
            ).sortedByDescending { it.endsWith(" a") }

            // Candidates are tried in order, and the first pattern that parses one wins.
            for (candidate in candidates) {
                // A numeric string is treated like an epoch: values up to 10^12 count as seconds
                // and larger ones as milliseconds. Numbers of 1,000,000 or less fall through to
                // the patterns.
                val numeric = candidate.toLongOrNull()
                if (numeric != null && numeric > 1_000_000L) {
                    return if (numeric <= 1_000_000_000_000L) numeric * 1000L else numeric
                }

                // A ParseException from any pattern is swallowed by runCatching, and the loop
                // moves on to the next pattern.
                for (pattern in patterns) {
                    runCatching {
                        val formatter = SimpleDateFormat(pattern, Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                            // Lenient parsing would read "2024-05-01 18:30" as "dd-MM-yyyy HH:mm".
                            isLenient = false
                        }
                        formatter.parse(candidate)?.let { return it.time }
                    }
                }
            }

            // Reached only when no candidate parsed as a full date, e.g. a bare "7:45 PM".
            val timeOnlyPatterns = listOf(
                "HH:mm:ss",
                "HH:mm",
                "hh:mm:ss a",
                "hh:mm a",
                "h:mm a"
            ).sortedByDescending { it.endsWith(" a") }
            // Today's date is fixed once per call in UTC. "7:45 PM" then becomes 19:45 UTC on that
            // date, whatever the device's zone is.
            val todayStr = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }.format(Date())

            // Unlike the full-date stage, these formatters keep the default lenient mode.
            for (candidate in candidates) {
                for (pattern in timeOnlyPatterns) {
                    runCatching {
                        val formatter = SimpleDateFormat("yyyy-MM-dd $pattern", Locale.US).apply {
                            timeZone = TimeZone.getTimeZone("UTC")
                        }
                        val combined = "$todayStr $candidate"
                        formatter.parse(combined)?.let { return it.time }
                    }
                }
            }

            // Zero is the "unknown" value: callers treat it as no start time for the upcoming
            // check and the label.
            return 0L
        }


        /**
         * Live matches show the elapsed text, or "LIVE NOW" if there is none. A known start time
         * gives a relative day plus a 12-hour clock, e.g. "Tomorrow • 07:45 PM". Otherwise the raw
         * start text is shown, and as a last resort the state word.
         */
        private fun formatMatchTimeLabel(
            startTimeRaw: String,
            epochMillis: Long,
            isLive: Boolean,
            isUpcoming: Boolean,
            elapsed: String,
        ): String {
            if (isLive) {
                return if (elapsed.isNotBlank()) elapsed else "LIVE NOW"
            }
            if (epochMillis > 0L) {
                // Day boundaries and the printed times use the device's default time zone, while
                // parsing produced UTC instants.
                val eventCal = Calendar.getInstance().apply { timeInMillis = epochMillis }
                eventCal.set(Calendar.HOUR_OF_DAY, 0)
                eventCal.set(Calendar.MINUTE, 0)
                eventCal.set(Calendar.SECOND, 0)
                eventCal.set(Calendar.MILLISECOND, 0)
                
                val todayCal = Calendar.getInstance()
                todayCal.set(Calendar.HOUR_OF_DAY, 0)
                todayCal.set(Calendar.MINUTE, 0)
                todayCal.set(Calendar.SECOND, 0)
                todayCal.set(Calendar.MILLISECOND, 0)
                
                // The midnight difference rounded to whole days, so a daylight-saving hour between
                // them doesn't shift it. Matches two to six days ahead show a weekday with the date,
                // and anything further out or earlier than yesterday shows only the date.
                val diffInDays = Math.round((eventCal.timeInMillis - todayCal.timeInMillis) / (1000.0 * 60 * 60 * 24)).toInt()
                
                // Example: an event three days from today gives "Fri, 3 May", ten days out gives
                // "3 May", and two days ago also gives "3 May"-style text.
                val dayLabel = when {
                    diffInDays == 0 -> "Today"
                    diffInDays == 1 -> "Tomorrow"
                    diffInDays == -1 -> "Yesterday"
                    diffInDays in 2..6 -> SimpleDateFormat("EEE, d MMM", Locale.US).format(Date(epochMillis))
                    else -> SimpleDateFormat("d MMM", Locale.US).format(Date(epochMillis))
                }
                // The time uses the same default-zone instant as the day label, so the two always
                // agree.
                val timeStr = SimpleDateFormat("hh:mm a", Locale.US).format(Date(epochMillis))
                return "$dayLabel • $timeStr"
            }
            // Reached only when no epoch could be derived, so the feed's own time text is shown as
            // it was given.
            if (startTimeRaw.isNotBlank()) return startTimeRaw
            return if (isUpcoming) "UPCOMING" else "ENDED"
        }
    }
}
