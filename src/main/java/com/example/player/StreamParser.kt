package com.example.player

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

object StreamParser {
    const val DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

    private val CLEARKEY_REGEX = Regex("^[0-9a-fA-F]{32}:[0-9a-fA-F]{32}$")

    /**
     * Advanced, non-brittle candidate string checks.
     * Validates scheme, rejects placeholder markers and local hosts.
     */
    fun isCandidateValid(rawUrl: String): Boolean {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return false

        // Strip query schema wrappers and header markers ('|') to inspect base URL scheme/placeholder
        val baseUrlForValidation = trimmed.substringBefore("|").substringBefore("?|").trim()
        // Locale.ROOT keeps case mapping independent of the device language.
        val lowerBase = baseUrlForValidation.lowercase(Locale.ROOT)

        if (!lowerBase.startsWith("http://") && !lowerBase.startsWith("https://")) {
            return false
        }

        // Reject common placeholder keywords
        val placeholderKeywords = listOf(
            "no.link", "no_link", "no-link", "nolink",
            "placeholder"
        )
        for (marker in placeholderKeywords) {
            if (lowerBase.contains(marker)) return false
        }

        // Reject local hosts
        val localPrefixes = listOf(
            "http://localhost", "https://localhost",
            "http://127.0.0.1", "https://127.0.0.1"
        )
        for (prefix in localPrefixes) {
            // This is a prefix match, so any URL starting with these strings is rejected, with or
            // without a port or path.
            if (lowerBase.startsWith(prefix)) return false
        }

        return true
    }

    /**
     * Filters and extracts:
     * - pure media URL
     * - request headers (Origin, Referer, User-Agent, Cookie, Authorization, etc.)
     * - ClearKey parameters
     */
    fun parse(rawServerUrl: String): ParsedStreamCandidate? {
        val trimmed = rawServerUrl.trim()
        if (!isCandidateValid(trimmed)) return null

        // Be tolerant to wrapper variations (like ?| instead of |) by canonicalizing to |
        val canonicalized = trimmed.replace("?|", "|")

        // Split by pipe ('|') marker
        val parts = canonicalized.split("|").map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.isEmpty()) return null

        // Clean up pure player media base URL (removing trailing question marks or empty params)
        var mediaUrl = parts[0]
        while (mediaUrl.endsWith("?") || mediaUrl.endsWith("&")) {
            mediaUrl = mediaUrl.dropLast(1).trim()
        }

        // Extract embedded headers and ClearKey configurations
        val headersMap = mutableMapOf<String, String>()
        var clearKey: ClearKeyInfo? = null

        // Standard defaults
        headersMap["Accept"] = "*/*"
        // Defaults go in first so that matching segment keys, once normalized, overwrite them.
        headersMap["User-Agent"] = DEFAULT_USER_AGENT

        for (i in 1 until parts.size) {
            val part = parts[i]
            
            // Single segment ClearKey check (e.g. "kid:key")
            if (CLEARKEY_REGEX.matches(part)) {
                // The regex allows exactly one colon, so the split always has two parts. A later
                // ClearKey segment replaces an earlier one.
                val splitKid = part.split(":")
                clearKey = ClearKeyInfo(splitKid[0].trim(), splitKid[1].trim())
                continue
            }

            // Standard params splitting (supporting & and ;)
            val pairs = part.split("&", ";")
            for (pair in pairs) {
                val trimmedPair = pair.trim()
                // Check for raw clearkey pair
                if (CLEARKEY_REGEX.matches(trimmedPair)) {
                    val splitKid = trimmedPair.split(":")
                    clearKey = ClearKeyInfo(splitKid[0].trim(), splitKid[1].trim())
                    continue
                }

                // A limit of 2 keeps any later '=' in the value, so "Authorization=Bearer ab=="
                // yields the value "Bearer ab==".
                val kv = trimmedPair.split("=", limit = 2)
                if (kv.size == 2) {
                    val rawKey = kv[0].trim()
                    // URLDecoder turns '+' into a space and throws on a malformed percent escape,
                    // in which case the raw trimmed value is kept.
                    val rawVal = runCatching { URLDecoder.decode(kv[1].trim(), "UTF-8") }.getOrDefault(kv[1].trim())
                    // Pairs without '=' and pairs with a blank key or value are dropped.
                    if (rawKey.isNotBlank() && rawVal.isNotBlank()) {
                        // Normalize headers
                        val normKey = normalizeHeaderName(rawKey)
                        // Later duplicates win. Unrecognized keys keep their spelling, so "X-A"
                        // and "x-a" stay as separate entries.
                        headersMap[normKey] = rawVal
                    }
                }
            }
        }

        // Defaults repair: auto-fill Referer from Origin, or Origin from Referer, if one is missing
        val hasOrigin = headersMap.entries.any { it.key.equals("Origin", ignoreCase = true) }
        val hasReferer = headersMap.entries.any { it.key.equals("Referer", ignoreCase = true) }

        val originVal = headersMap.entries.find { it.key.equals("Origin", ignoreCase = true) }?.value
        val refererVal = headersMap.entries.find { it.key.equals("Referer", ignoreCase = true) }?.value

        if (hasOrigin && !hasReferer && !originVal.isNullOrBlank()) {
            headersMap["Referer"] = "${originVal.removeSuffix("/")}/"
        } else if (hasReferer && !hasOrigin && !refererVal.isNullOrBlank()) {
            // Derive Origin header from Referer
            try {
                val uri = URI(refererVal)
                val scheme = uri.scheme ?: "https"
                val host = uri.host
                val port = if (uri.port != -1 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
                // The URI host is null for relative references, so no Origin is added then.
                if (!host.isNullOrBlank()) {
                    headersMap["Origin"] = "$scheme://$host$port"
                }
            } catch (_: Throwable) {
                // malformed URI — skip
            }
        } else if (!hasOrigin && !hasReferer) {
            // Derive origin and referer base headers from main video URL domain if missing
            try {
                val uri = URI(mediaUrl)
                val scheme = uri.scheme ?: "https"
                val host = uri.host
                val port = if (uri.port != -1 && uri.port != 80 && uri.port != 443) ":${uri.port}" else ""
                if (!host.isNullOrBlank()) {
                    val origin = "$scheme://$host$port"
                    headersMap["Origin"] = origin
                    headersMap["Referer"] = "$origin/"
                }
            } catch (_: Throwable) {
                // malformed URI — skip
            }
        }

        // Sniff MimeType based on filename extensions or patterns
        val resolvedMime = inferMimeType(mediaUrl)

        return ParsedStreamCandidate(
            mediaUrl = mediaUrl,
            headers = headersMap,
            mimeType = resolvedMime,
            clearKey = clearKey
        )
    }

    /**
     * Normalizes alias header keys to standard HTTP header names.
     */
    private fun normalizeHeaderName(rawKey: String): String {
        return when (rawKey.lowercase(Locale.ROOT)) {
            "referrer", "referer" -> "Referer"
            "useragent", "user-agent", "ua" -> "User-Agent"
            "origin" -> "Origin"
            "cookie" -> "Cookie"
            "authorization" -> "Authorization"
            "accept" -> "Accept"
            else -> rawKey
        }
    }

    /**
     * Infers the stream MimeType based on URL path extension.
     */
    fun inferMimeType(url: String): String? {
        // The query and fragment are dropped before the extension test.
        val cleanUrl = url.substringBefore("?").substringBefore("#").lowercase(Locale.ROOT)
        return when {
            // Also matches ".m3u8" anywhere in the raw URL, including the query, and HLS is tested
            // before DASH, so a URL naming both resolves to HLS.
            cleanUrl.endsWith(".m3u8") || url.lowercase(Locale.ROOT).contains(".m3u8") -> "application/x-mpegURL"
            cleanUrl.endsWith(".mpd") || url.lowercase(Locale.ROOT).contains(".mpd") -> "application/dash+xml"
            else -> null // Unknown
        }
    }
}
