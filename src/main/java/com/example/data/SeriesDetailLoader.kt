/*
 * Loads one series' detail from get_series_info and caches it per seriesId in cachedSeriesDetails:
 * its metadata, its seasons and its episodes grouped by season number. Every failure yields null
 * with no reason attached: an HTTP error, a body that is not an object, or an exception. Seasons
 * come from the 'seasons' array when it yields entries. Otherwise they are built from the numeric
 * keys of the 'episodes' object. Only successful parses are cached, so a failed lookup is retried
 * on the next call.
 */
package com.example.data

import okhttp3.Request
import org.json.JSONObject

internal suspend fun XtreamRepository.loadSeriesDetail(forceRefresh: Boolean, seriesId: Int): XtreamSeriesDetail? {
    // Check cache first unless forced to refresh
    if (!forceRefresh && cachedSeriesDetails.containsKey(seriesId)) {
        return cachedSeriesDetails[seriesId]
    }

    return try {
        val apiUrl = buildApiUrl("get_series_info", "series_id=$seriesId")
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null

            val body = response.body?.string()?.trim().orEmpty()
            // A body that does not start with '{' is treated as a failure before JSONObject parses
            // it.
            if (body.isEmpty() || !body.startsWith("{")) return null

            val root = JSONObject(body)
            
            // Parse Seasons array
            val seasonsList = mutableListOf<XtreamSeason>()
            val seasonsArray = root.optJSONArray("seasons")
            if (seasonsArray != null) {
                for (i in 0 until seasonsArray.length()) {
                    val sObj = seasonsArray.optJSONObject(i) ?: continue
                    // A missing season_number falls back to the array position plus one, so the
                    // third entry becomes season 3, and id defaults the same way.
                    val num = sObj.optInt("season_number", i + 1)
                    val seasonName = sObj.optString("name", "Season $num")
                    val episodeCount = sObj.optInt("episode_count", 0)
                    // cover_big is used only when cover is absent or blank.
                    val cover = sObj.optString("cover", "").trim().ifBlank { sObj.optString("cover_big", "").trim() }
                    val overview = sObj.optString("overview", "").trim()
                    val airDate = sObj.optString("air_date", "").trim()
                    
                    seasonsList.add(
                        XtreamSeason(
                            id = sObj.optLong("id", i + 1L),
                            seasonNumber = num,
                            name = seasonName,
                            episodeCount = episodeCount,
                            overview = overview,
                            cover = XtreamRepository.normalizeImageUrl(cover),
                            airDate = airDate
                        )
                    )
                }
            }

            // Parse Info block
            val info = root.optJSONObject("info") ?: JSONObject()
            val seriesName = info.optString("name", "").trim()
            val cover = XtreamRepository.normalizeImageUrl(info.optString("cover", "").trim())
            val plot = info.optString("plot", "").trim()
            val cast = info.optString("cast", "").trim()
            val director = info.optString("director", "").trim()
            val genre = info.optString("genre", "").trim()
            val releaseDate = info.optString("releaseDate", "").trim()
            // A blank rating or a rating of "0" becomes null, so zero counts as no rating.
            val rating = info.optString("rating", "").trim().takeIf { it.isNotBlank() && it != "0" }
            val categoryId = info.optString("category_id", "")

            // num is set to 1 and ratingFiveBased to null, and neither is read from the response.
            val series = XtreamSeriesItem(
                num = 1,
                seriesId = seriesId,
                name = seriesName,
                cover = cover,
                plot = plot,
                cast = cast,
                director = director,
                genre = genre,
                releaseDate = releaseDate,
                rating = rating,
                ratingFiveBased = null,
                categoryId = categoryId
            )

            // Parse Episodes mapping
            val episodesMap = mutableMapOf<Int, List<XtreamEpisode>>()
            val episodesObj = root.optJSONObject("episodes")
            if (episodesObj != null) {
                val keysIterator = episodesObj.keys()
                while (keysIterator.hasNext()) {
                    val rawKey = keysIterator.next()
                    // Keys that are not plain integers, such as "S1", are skipped, and so are keys
                    // whose value is not an array.
                    val seasonNum = rawKey.toIntOrNull() ?: continue
                    val episodesArray = episodesObj.optJSONArray(rawKey) ?: continue
                    
                    val mappedEpisodes = mutableListOf<XtreamEpisode>()
                    for (i in 0 until episodesArray.length()) {
                        val epObj = episodesArray.optJSONObject(i) ?: continue
                        val epId = epObj.optString("id", "")
                        // episode_num defaults to the position plus one, and the "Episode N" title
                        // is used only when the title key is missing.
                        val epNum = epObj.optInt("episode_num", i + 1)
                        val epTitle = epObj.optString("title", "Episode $epNum").trim()
                        // container_extension defaults to mkv when the key is absent.
                        val ext = epObj.optString("container_extension", "mkv").trim()
                        
                        val epInfoObj = epObj.optJSONObject("info")
                        // When the episode has no info object, plot, release date and duration are
                        // null rather than empty strings.
                        val epPlot = epInfoObj?.optString("plot", "")?.trim()
                        val epReleaseDate = epInfoObj?.optString("releasedate", "")?.trim()
                        val epDuration = epInfoObj?.optString("duration", "")?.trim()

                        mappedEpisodes.add(
                            XtreamEpisode(
                                id = epId,
                                episodeNum = epNum,
                                title = epTitle,
                                containerExtension = ext,
                                seasonNumber = seasonNum,
                                plot = epPlot,
                                releaseDate = epReleaseDate,
                                duration = epDuration
                            )
                        )
                    }
                    // Sort episodes by number
                    episodesMap[seasonNum] = mappedEpisodes.sortedBy { it.episodeNum }
                }
            }

            // For example, an empty seasons list with episode keys "2" and "1" gives seasons 1 and
            // 2, each named "Season N". Each gets its episodeCount from the mapped list size and
            // the series cover.
            val finalSeasons = if (seasonsList.isEmpty()) {
                // If no seasons were parsed, build the seasons list from the episode keys
                episodesMap.keys.sorted().map { sNum ->
                    XtreamSeason(
                        id = sNum.toLong(),
                        seasonNumber = sNum,
                        name = "Season $sNum",
                        episodeCount = episodesMap[sNum]?.size ?: 0,
                        overview = null,
                        cover = cover,
                        airDate = null
                    )
                }
            } else {
                // Parsed seasons keep the episodeCount from the response, not from episodesMap, so
                // the two can disagree.
                seasonsList.sortedBy { it.seasonNumber }
            }

            val detail = XtreamSeriesDetail(
                seriesId = seriesId,
                series = series,
                seasons = finalSeasons,
                episodesMap = episodesMap
            )

            // Only a fully parsed detail reaches the cache, and the early null returns leave it
            // untouched.
            cachedSeriesDetails[seriesId] = detail
            detail
        }
    } catch (e: Throwable) {
        // Any exception, from the network or from JSON parsing, becomes null and its message is
        // dropped.
        null
    }
}
