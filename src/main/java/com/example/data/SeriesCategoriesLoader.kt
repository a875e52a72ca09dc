/*
 * Fetches series categories over HTTP and keeps the parsed list in the repository's
 * cachedSeriesCategories, which is reused until forceRefresh is set. Errors come back as
 * XtreamResult.Error rather than as thrown exceptions.
 */
package com.example.data

import com.example.security.NetworkSecurityGuard
import okhttp3.Request
import org.json.JSONArray

internal suspend fun XtreamRepository.loadSeriesCategories(forceRefresh: Boolean): XtreamResult<List<XtreamSeriesCategory>> {
    // Fast path: return cached data if available and no refresh requested
    if (!forceRefresh && cachedSeriesCategories != null) {
        // The property is read again here, so the elvis fallback yields an empty list if it was
        // cleared since the check.
        return XtreamResult.Success(cachedSeriesCategories ?: emptyList())
    }

    return try {
        val apiUrl = buildApiUrl("get_series_categories")
        val request = Request.Builder()
            .url(apiUrl)
            .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
            .get()
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                return XtreamResult.Error("Server returned HTTP ${response.code}")
            }

            val body = response.body?.string()?.trim().orEmpty()
            // A body that does not start with '[' is rejected here instead of being handed to
            // JSONArray.
            if (body.isEmpty() || !body.startsWith("[")) {
                return XtreamResult.Error("Invalid response from Series server")
            }

            val jsonArray = JSONArray(body)
            val categories = ArrayList<XtreamSeriesCategory>(jsonArray.length())
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.optJSONObject(i) ?: continue
                val id = obj.optString("category_id", "")
                val name = obj.optString("category_name", "").trim()
                // Entries with a blank id or name are skipped, and parent_id defaults to 0.
                if (id.isNotBlank() && name.isNotBlank()) {
                    categories.add(XtreamSeriesCategory(id, name, obj.optInt("parent_id", 0)))
                }
            }

            // Update cache with the new data
            cachedSeriesCategories = categories
            XtreamResult.Success(categories)
        }
    } catch (error: Throwable) {
        // Exceptions, including JSON parse failures, pass through sanitizeErrorMessage and leave
        // the cache unchanged.
        XtreamResult.Error(
            NetworkSecurityGuard.sanitizeErrorMessage(error, "Unable to connect to Web Series server")
        )
    }
}
