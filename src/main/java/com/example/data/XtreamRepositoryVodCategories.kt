/*
 * Loads the list of movie (VOD) categories from the Xtream API as an extension on
 * XtreamRepository. It returns the repository's cachedVodCategories unless a refresh is forced.
 * Otherwise it builds a GET request with buildApiUrl and runs it synchronously on the shared
 * client. It then filters the JSON array body into XtreamVodCategory items, which replace the
 * cache. Any failure comes back as XtreamResult.Error rather than an exception.
 */
package com.example.data

import com.example.security.NetworkSecurityGuard
import okhttp3.Request
import org.json.JSONArray

suspend fun XtreamRepository.loadVodCategories(forceRefresh: Boolean): XtreamResult<List<XtreamVodCategory>> {
    // A cached empty list still counts as a hit, because only a null cache triggers a fetch.
    if (!forceRefresh && cachedVodCategories != null) {
        return XtreamResult.Success(cachedVodCategories ?: emptyList())
    }
    
    return runCatching {
        val apiUrl = buildApiUrl("get_vod_categories")
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .get()
            .build()

        // The returns inside this block leave loadVodCategories itself, and use closes the
        // response on every path.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return XtreamResult.Error("Server returned HTTP ${response.code}")
            
            val responseBody = response.body?.string().orEmpty().trim()
            // Only an array body is parsed. Other bodies return an error early, and malformed
            // arrays still fall to the getOrElse handler.
            if (responseBody.isEmpty() || !responseBody.startsWith("[")) return XtreamResult.Error("Invalid response from VOD server")
            
            val json = JSONArray(responseBody)
            val result = mutableListOf<XtreamVodCategory>()
            
            for (i in 0 until json.length()) {
                // Array entries that are not objects are skipped silently.
                val item = json.optJSONObject(i) ?: continue
                val id = item.optString("category_id", "")
                val name = item.optString("category_name", "").trim()
                // Entries with a blank id or name are dropped, and a missing parent_id becomes 0.
                if (id.isNotBlank() && name.isNotBlank()) {
                    result.add(
                        XtreamVodCategory(
                            categoryId = id,
                            categoryName = name,
                            parentId = item.optInt("parent_id", 0)
                        )
                    )
                }
            }
            
            // The cache is written only after a full successful parse, so a failed request keeps
            // the previous list.
            cachedVodCategories = result
            XtreamResult.Success(result)
        }
    }.getOrElse { error ->
        XtreamResult.Error(NetworkSecurityGuard.sanitizeErrorMessage(error, "Unable to connect to Movies server"))
    }
}
