/*
 * Fetches movie and web-series catalog data from a server over HTTP and keeps parsed results in
 * memory. Each public suspend getter moves its work onto the IO dispatcher and hands off to a
 * loader. The series list loader shown here builds its URL with buildApiUrl, sends it through the
 * shared OkHttp client and streams the JSON array with a JsonReader. It stores the list in
 * cachedSeriesByCategory before returning it. Cover fields pass through normalizeImageUrl, which
 * rewrites relative and server-image paths against the configured base URL.
 */
package com.example.data

import android.util.JsonReader
import android.util.JsonToken
import com.example.StavoApplication
import com.example.security.NetworkSecurityGuard
import com.example.security.SecurityVault
import java.io.BufferedReader
import java.io.EOFException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class XtreamRepository {
    companion object {
        /**
         * These getters read SecurityVault on every access, so each URL built later uses the
         * vault's current values instead of a copy taken at class load.
         */
        val XTREAM_BASE_URL: String
            get() = SecurityVault.xtreamBaseUrl
        val XTREAM_USERNAME: String
            get() = SecurityVault.xtreamUsername
        val XTREAM_PASSWORD: String
            get() = SecurityVault.xtreamPassword

        fun normalizeImageUrl(rawUrl: String?): String? {
            if (rawUrl.isNullOrBlank()) return null
            var url = rawUrl.trim()
            
            // Check if it's an image link or data URI
            val isHttp = url.startsWith("http://", ignoreCase = true) || url.startsWith("https://", ignoreCase = true)
            if (!isHttp) {
                // This runs before the slash checks because base64 text can contain '/' and would
                // otherwise be treated as a path.
                if (url.startsWith("data:", ignoreCase = true) || Base64ImageUtils.isBase64ImageSource(url)) {
                    return Base64ImageUtils.toDataUriIfBase64(url)
                }
            }
            
            // If URL contains /images/, extract and prepend XTREAM_BASE_URL
            val imagesIndex = url.indexOf("/images/")
            if (imagesIndex != -1) {
                val pathFromImages = url.substring(imagesIndex)
                return XTREAM_BASE_URL + pathFromImages
            }
            
            // Handle protocol-relative URLs starting with //
            if (url.startsWith("//")) {
                // Protocol-relative URLs always get the https scheme.
                url = "https:$url"
            } else if (url.startsWith("/")) {
                // Other root-relative paths are joined directly onto the base URL.
                url = XTREAM_BASE_URL + url
            }
            
            // A TMDB URL that ends in a size segment (or nothing) has no image file
            if (url.startsWith("https://image.tmdb.org/t/p/") || url.startsWith("http://image.tmdb.org/t/p/")) {
                val sizeSegment = url.substringAfterLast('/')
                if (sizeSegment.startsWith("w") || sizeSegment == "original" || sizeSegment.isBlank()) {
                    return null
                }
                // Plain-http TMDB links are upgraded to https.
                if (url.startsWith("http://image.tmdb.org/")) {
                    url = url.replace("http://image.tmdb.org/", "https://image.tmdb.org/")
                }
            }
            return url
        }
    }

    var cachedSeriesCategories: List<XtreamSeriesCategory>? = null
    var cachedVodCategories: List<XtreamVodCategory>? = null

    /**
     * Built once per repository with a 15 s connect and 45 s read timeout; the builder is passed
     * through NetworkSecurityGuard.applyHardening before build, and StavoApplication.instance is
     * read at construction.
     */
    internal val client = NetworkSecurityGuard.applyHardening(
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(45, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true),
        StavoApplication.instance
    ).build()

    /**
     * ConcurrentHashMap lets IO-dispatcher coroutines read and write concurrently but rejects null
     * keys, which is why getSeries maps a null category to the key "ALL".
     */
    val cachedVodStreamsByCategory = ConcurrentHashMap<String, List<XtreamVodItem>>()
    val cachedVodDetails = ConcurrentHashMap<Int, XtreamVodDetail>()
    val cachedSeriesByCategory = ConcurrentHashMap<String, List<XtreamSeriesItem>>()
    val cachedSeriesDetails = ConcurrentHashMap<Int, XtreamSeriesDetail>()

    /**
     * Values are appended as-is with no URL encoding, so extraQuery must already be "key=value"
     * text; buildApiUrl("get_series", "category_id=7") ends in "&action=get_series&category_id=7",
     * and a blank extraQuery adds nothing.
     */
    internal fun buildApiUrl(action: String, extraQuery: String? = null): String {
        val sb = StringBuilder()
        sb.append(XTREAM_BASE_URL)
        sb.append(SecurityVault.xtreamApiPath)
        sb.append("?username=").append(XTREAM_USERNAME)
        sb.append("&password=").append(XTREAM_PASSWORD)
        sb.append("&action=").append(action)
        if (!extraQuery.isNullOrBlank()) {
            sb.append("&").append(extraQuery)
        }
        return sb.toString()
    }

    // ==========================================
    // VOD MOVIES SECTION
    // ==========================================

    suspend fun getVodCategories(forceRefresh: Boolean = false): XtreamResult<List<XtreamVodCategory>> = withContext(Dispatchers.IO) {
        loadVodCategories(forceRefresh)
    }

    suspend fun getVodStreams(categoryId: String? = null, forceRefresh: Boolean = false): XtreamResult<List<XtreamVodItem>> = withContext(Dispatchers.IO) {
        loadVodStreamsInternal(categoryId, forceRefresh)
    }

    /**
     * The loader takes forceRefresh first and the id second, the reverse of this method's
     * parameters.
     */
    suspend fun getVodInfo(vodId: Int, forceRefresh: Boolean = false): XtreamVodDetail? = withContext(Dispatchers.IO) {
        loadVodInfo(forceRefresh, vodId)
    }

    // ==========================================
    // WEB SERIES SECTION
    // ==========================================

    suspend fun getSeriesCategories(forceRefresh: Boolean = false): XtreamResult<List<XtreamSeriesCategory>> = withContext(Dispatchers.IO) {
        loadSeriesCategories(forceRefresh)
    }

    suspend fun getSeries(categoryId: String? = null, forceRefresh: Boolean = false): XtreamResult<List<XtreamSeriesItem>> = withContext(Dispatchers.IO) {
        // A null categoryId and the literal "ALL" share one cache entry.
        val key = categoryId ?: "ALL"
        if (!forceRefresh) {
            // A cached list is returned without any network call; forceRefresh skips this and the
            // entry is overwritten only if the new load succeeds.
            cachedSeriesByCategory[key]?.let { return@withContext XtreamResult.Success(it) }
        }
        try {
            // Only a non-blank category other than "ALL" filters the request; otherwise the full
            // series list is fetched.
            val catParam = if (!categoryId.isNullOrBlank() && categoryId != "ALL") "category_id=$categoryId" else null
            val requestUrl = buildApiUrl("get_series", catParam)
            val request = Request.Builder()
                .url(requestUrl)
                .header("User-Agent", "Mozilla/5.0 (Android; Mobile)")
                .get()
                .build()

            // use closes the response on every exit, including the early returns inside the block.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // A non-2xx status returns an Error and leaves any cached list untouched.
                    return@withContext XtreamResult.Error("Server returned HTTP ${response.code}")
                }
                // A missing body is treated as an empty result, not an error.
                val body = response.body ?: return@withContext XtreamResult.Success(emptyList())
                val streamReader = body.charStream()
                // Streaming through a 32 KB buffer avoids holding the whole response as one
                // string, and lenient mode lets the reader accept looser JSON.
                val reader = JsonReader(BufferedReader(streamReader, 32768))
                reader.isLenient = true

                // An empty body, which ends before its first token, counts as an empty list rather
                // than an error; a failed read is an error.
                val firstToken = try { reader.peek() } catch (e: EOFException) { null }
                if (firstToken == null || firstToken == JsonToken.END_DOCUMENT) return@withContext XtreamResult.Success(emptyList())
                // A top-level value that is not an array, such as an object, is reported as an
                // error.
                if (firstToken != JsonToken.BEGIN_ARRAY) return@withContext XtreamResult.Error("Unable to load web series list")

                val list = ArrayList<XtreamSeriesItem>(256)
                var arrayIndex = 0
                reader.beginArray()
                while (reader.hasNext()) {
                    // Non-object elements are skipped without advancing arrayIndex.
                    if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                        reader.skipValue()
                        continue
                    }
                    // "num" defaults to the 1-based position in the array
                    var num = ++arrayIndex
                    var seriesId = 0
                    var name = ""
                    var cover: String? = null
                    var plot = ""
                    var cast = ""
                    var director = ""
                    var genre = ""
                    var releaseDate = ""
                    var rating: String? = null
                    var rating5based: Double? = null
                    var categoryId = ""

                    reader.beginObject()
                    while (reader.hasNext()) {
                        when (reader.nextName()) {
                            "num" -> num = reader.nextIntSafe(num)
                            "series_id" -> seriesId = reader.nextIntSafe(0)
                            "name" -> name = reader.nextStringSafe("").trim()
                            "cover" -> cover = normalizeImageUrl(reader.nextStringSafe("").trim())
                            "plot" -> plot = reader.nextStringSafe("").trim()
                            "cast" -> cast = reader.nextStringSafe("").trim()
                            "director" -> director = reader.nextStringSafe("").trim()
                            "genre" -> genre = reader.nextStringSafe("").trim()
                            "releaseDate" -> releaseDate = reader.nextStringSafe("").trim()
                            "rating" -> {
                                val v = reader.nextStringSafe("").trim()
                                // A blank rating or "0" leaves rating null.
                                if (v.isNotBlank() && v != "0") rating = v
                            }
                            "rating_5based" -> {
                                val v = reader.nextDoubleSafe(0.0)
                                // A zero or negative value leaves rating5based null.
                                if (v > 0.0) rating5based = v
                            }
                            "category_id" -> categoryId = reader.nextStringSafe("")
                            else -> reader.skipValue()
                        }
                    }
                    reader.endObject()

                    // Entries with no positive series_id or a blank name are dropped, but they
                    // have already consumed a position number.
                    if (seriesId > 0 && name.isNotBlank()) {
                        list.add(
                            XtreamSeriesItem(
                                num = num,
                                seriesId = seriesId,
                                name = name,
                                cover = cover,
                                plot = plot,
                                cast = cast,
                                director = director,
                                genre = genre,
                                releaseDate = releaseDate,
                                rating = rating,
                                ratingFiveBased = rating5based,
                                categoryId = categoryId
                            )
                        )
                    }
                }
                reader.endArray()

                // The cache is written only after the whole array is parsed, so a failure partway
                // through keeps the previous list.
                cachedSeriesByCategory[key] = list
                XtreamResult.Success(list)
            }
        } catch (e: Throwable) {
            // Any Throwable, parse failures included, becomes an Error whose message passes
            // through NetworkSecurityGuard.sanitizeErrorMessage with a fallback text.
            XtreamResult.Error(NetworkSecurityGuard.sanitizeErrorMessage(e, "Failed to load web series"))
        }
    }

    /**
     * The loader takes forceRefresh first and seriesId second, the reverse of this method's
     * parameter order.
     */
    suspend fun getSeriesDetail(seriesId: Int, forceRefresh: Boolean = false): XtreamSeriesDetail? = withContext(Dispatchers.IO) {
        loadSeriesDetail(forceRefresh, seriesId)
    }
}
