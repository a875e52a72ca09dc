/*
 * Loads one movie's details from get_vod_info, cached per vodId in cachedVodDetails. The JSON
 * object body holds "info" and "movie_data" sections. Fields are read from each with fallbacks,
 * blank text becomes null, and image paths pass through normalizeImageUrl. HTTP errors, non-object
 * bodies and exceptions all yield null, and null is never cached.
 */
package com.example.data

import okhttp3.Request
import org.json.JSONObject

suspend fun XtreamRepository.loadVodInfo(forceRefresh: Boolean, vodId: Int): XtreamVodDetail? {
    // A hit is decided by containsKey, so any stored entry is returned without a request.
    if (!forceRefresh && cachedVodDetails.containsKey(vodId)) {
        return cachedVodDetails[vodId]
    }
    
    // getOrNull turns any thrown exception into a plain null, with no error message kept.
    return runCatching {
        val apiUrl = buildApiUrl("get_vod_info", "vod_id=$vodId")
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            
            val responseBody = response.body?.string().orEmpty().trim()
            // Only an object body is parsed. An empty or array body returns null and leaves the
            // cache untouched.
            if (responseBody.isEmpty() || !responseBody.startsWith("{")) return null
            
            val root = JSONObject(responseBody)
            // A missing section becomes an empty object, so every lookup below falls back to its
            // default instead of failing.
            val info = root.optJSONObject("info") ?: JSONObject()
            val movieData = root.optJSONObject("movie_data") ?: JSONObject()
            
            // The title prefers movie_data.name and falls back to info.name.
            val title = movieData.optString("name", "").trim().ifBlank {
                info.optString("name", "").trim()
            }
            
            // The poster prefers movie_image and falls back to cover_big.
            val poster = XtreamRepository.normalizeImageUrl(
                info.optString("movie_image", "").trim().ifBlank {
                    info.optString("cover_big", "").trim()
                }
            )
            
            val backdropPathArray = info.optJSONArray("backdrop_path")
            // Only the first backdrop entry is used, and a missing or empty array gives an empty
            // string.
            val backdropUrl = if (backdropPathArray != null && backdropPathArray.length() > 0) {
                backdropPathArray.optString(0, "").trim()
            } else ""
            val backdrop = XtreamRepository.normalizeImageUrl(backdropUrl)

            // Optional text fields are null when blank. Rating also treats "0" as absent, so "0"
            // gives null while "0.0" is kept.
            val detail = XtreamVodDetail(
                id = vodId,
                name = title,
                streamIcon = poster,
                backdropUrl = backdrop,
                plot = info.optString("plot", "").trim().takeIf { it.isNotBlank() },
                cast = info.optString("cast", "").trim().takeIf { it.isNotBlank() },
                director = info.optString("director", "").trim().takeIf { it.isNotBlank() },
                genre = info.optString("genre", "").trim().takeIf { it.isNotBlank() },
                releaseDate = info.optString("releasedate", "").trim().takeIf { it.isNotBlank() },
                duration = info.optString("duration", "").trim().takeIf { it.isNotBlank() },
                rating = info.optString("rating", "").trim().takeIf { it.isNotBlank() && it != "0" },
                containerExtension = movieData.optString("container_extension", "").trim().takeIf { it.isNotBlank() }
            )
            
            // A forced refresh overwrites the stored entry for this id.
            cachedVodDetails[vodId] = detail
            detail
        }
    }.getOrNull()
}
