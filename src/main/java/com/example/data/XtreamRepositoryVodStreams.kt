/*
 * Loads the movie list for one category, or for all of them, and caches the result under a
 * per-category key. Unless forceRefresh is set, a cached list is returned without a request.
 * Otherwise a GET built by buildApiUrl is sent, and its body is streamed through a lenient
 * JsonReader with the safe read helpers, so the whole body is never held as one string. A
 * non-success HTTP status or a non-array body gives an Error, and an empty body gives an empty
 * Success. Any thrown exception is turned into an Error through
 * NetworkSecurityGuard.sanitizeErrorMessage.
 */
package com.example.data

import android.util.JsonReader
import android.util.JsonToken
import com.example.security.NetworkSecurityGuard
import java.io.EOFException
import okhttp3.Request

internal suspend fun XtreamRepository.loadVodStreamsInternal(
    categoryId: String?,
    forceRefresh: Boolean
): XtreamResult<List<XtreamVodItem>> {
    // A null category uses the "ALL" key, so null and "ALL" share one cache entry.
    val key = categoryId ?: "ALL"
    if (!forceRefresh && cachedVodStreamsByCategory.containsKey(key)) {
        return XtreamResult.Success(cachedVodStreamsByCategory[key].orEmpty())
    }
    return runCatching {
        // No category filter is sent for null, blank or "ALL", so the server returns every stream.
        val params = if (!categoryId.isNullOrBlank() && categoryId != "ALL") "category_id=$categoryId" else null
        val url = buildApiUrl("get_vod_streams", params)
        val request = Request.Builder().url(url).header("User-Agent", "Mozilla/5.0 (Android; Mobile)").get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return XtreamResult.Error("Server returned HTTP ${response.code}")
            val responseBody = response.body ?: return XtreamResult.Success(emptyList())
            val stream = responseBody.charStream()
            // A 32768-character buffer wraps the body stream. Lenient mode lets the reader accept
            // loosely formed JSON.
            val reader = JsonReader(stream.buffered(32768))
            reader.isLenient = true

            // An empty body counts as an empty list, not an error; a failed read is an error.
            val firstToken = try { reader.peek() } catch (e: EOFException) { null } ?: return XtreamResult.Success(emptyList())
            if (firstToken == JsonToken.END_DOCUMENT) return XtreamResult.Success(emptyList())
            if (firstToken != JsonToken.BEGIN_ARRAY) return XtreamResult.Error("Unable to load movies list")

            val movies = ArrayList<XtreamVodItem>(512)
            var autoId = 0
            reader.beginArray()
            while (reader.hasNext()) {
                // Non-object array entries are skipped and do not advance autoId.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue()
                    continue
                }
                // autoId counts object entries from 1, so for [obj, 5, obj] the second object gets
                // the fallback position 2.
                autoId++
                var streamId = 0
                var position = autoId
                var name = ""
                var poster: String? = null
                var rating: String? = null
                var rating5: Double? = null
                var addedDate: String? = null
                var categoryIdValue = ""
                var containerExt = "mp4"
                reader.beginObject()
                while (reader.hasNext()) {
                    // num replaces the counted position only when it parses, because its default
                    // is the current position.
                    when (reader.nextName()) {
                        "stream_id" -> streamId = reader.nextIntSafe(0)
                        "num" -> position = reader.nextIntSafe(position)
                        "name" -> name = reader.nextStringSafe("").trim()
                        "stream_icon" -> poster = reader.nextStringSafe("").trim()
                        "rating" -> {
                            val value = reader.nextStringSafe("").trim()
                            // A blank rating or "0" leaves rating null.
                            if (value.isNotBlank() && value != "0") rating = value
                        }
                        "rating_5based" -> {
                            val value = reader.nextDoubleSafe(0.0)
                            // Zero, negative and unparsable values, which default to 0.0, leave
                            // rating5 null.
                            if (value > 0.0) rating5 = value
                        }
                        "added" -> addedDate = reader.nextStringSafe("")
                        "category_id" -> categoryIdValue = reader.nextStringSafe("")
                        "container_extension" -> {
                            val value = reader.nextStringSafe("mp4").trim()
                            // A null value gives "mp4" through the default, and a blank value
                            // keeps the initial "mp4".
                            if (value.isNotEmpty()) containerExt = value
                        }
                        else -> reader.skipValue()
                    }
                }
                reader.endObject()
                // Entries without a positive stream id or a non-blank name are dropped, though
                // they have already advanced autoId.
                if (streamId > 0 && name.isNotBlank()) {
                    movies += XtreamVodItem(
                        position,
                        streamId,
                        name,
                        XtreamRepository.normalizeImageUrl(poster),
                        rating,
                        rating5,
                        addedDate,
                        categoryIdValue,
                        containerExt
                    )
                }
            }
            reader.endArray()
            // The cache is written only after the whole array is read. An exception earlier leaves
            // any previous entry for this key as it was.
            cachedVodStreamsByCategory[key] = movies
            XtreamResult.Success(movies)
        }
    }.getOrElse { error -> XtreamResult.Error(NetworkSecurityGuard.sanitizeErrorMessage(error, "Failed to load movies")) }
}
