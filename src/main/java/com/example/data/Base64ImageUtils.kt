/*
 * Recognises, normalises and decodes Base64 images given either as data URIs or as bare Base64
 * text. Each public function trims its input and branches on a "data:" prefix. Data URIs go
 * through splitDataUri, and bare text goes through detectRawBase64MimeType, which rejects URLs and
 * picks a MIME type. cleanBase64Payload turns the URL-safe alphabet into the standard one and
 * pads, so cleaned output always has a length that is a multiple of four.
 */
package com.example.data

import android.util.Base64

object Base64ImageUtils {
    fun toDataUriIfBase64(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()

        if (trimmed.startsWith("data:", ignoreCase = true)) {
            val (mime, payload) = splitDataUri(trimmed) ?: return null
            val normalized = cleanBase64Payload(payload)
            // A payload of only whitespace is empty after cleaning and yields null.
            if (normalized.isEmpty()) return null
            return "data:$mime;base64,$normalized"
        }

        val detectedMime = detectRawBase64MimeType(trimmed) ?: return null
        val normalizedPayload = cleanBase64Payload(trimmed)
        if (normalizedPayload.isEmpty()) return null
        return "data:$detectedMime;base64,$normalizedPayload"
    }

    fun isBase64ImageSource(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        val trimmed = raw.trim()
        if (trimmed.startsWith("data:", ignoreCase = true)) {
            return splitDataUri(trimmed)?.second?.isNotBlank() == true
        }
        return detectRawBase64MimeType(trimmed) != null
    }

    fun decode(raw: String?): DecodedBase64Image? {
        if (raw.isNullOrBlank()) return null
        val trimmed = raw.trim()
        val (mime, payload) = if (trimmed.startsWith("data:", ignoreCase = true)) {
            splitDataUri(trimmed) ?: return null
        } else {
            detectRawBase64MimeType(trimmed)?.let { detectedMime ->
                detectedMime to trimmed
            } ?: return null
        }

        val cleaned = cleanBase64Payload(payload)
        if (cleaned.isEmpty()) return null

        // Base64.decode throws on malformed input, and runCatching turns that into a null result.
        val bytes = runCatching {
            Base64.decode(cleaned, Base64.DEFAULT)
        }.getOrNull() ?: return null
        if (bytes.isEmpty()) return null
        return DecodedBase64Image(bytes = bytes, mimeType = mime.normalizeImageMime())
    }

    private fun splitDataUri(trimmed: String): Pair<String, String>? {
        if (!trimmed.startsWith("data:", ignoreCase = true)) return null
        val marker = ";base64,"
        val markerIndex = trimmed.indexOf(
            marker,
            startIndex = 5,
            ignoreCase = true
        )
        if (markerIndex == -1) return null
        val mime = trimmed.substring(5, markerIndex).substringBefore(';').trim()
            .ifBlank { "image/jpeg" }
        val payload = trimmed.substring(markerIndex + marker.length)
        if (payload.isBlank()) return null
        return mime to payload
    }

    private fun detectRawBase64MimeType(trimmed: String): String? {
        if (
            trimmed.startsWith("http://", ignoreCase = true) ||
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("//")
        ) {
            return null
        }

        val byHeader = when {
            trimmed.startsWith("/9j/") -> "image/jpeg"
            trimmed.startsWith("iVBORw0KGgo") -> "image/png"
            trimmed.startsWith("R0lGODlh") || trimmed.startsWith("R0lGODdh") -> "image/gif"
            trimmed.startsWith("UklGR") -> "image/webp"
            // This prefix counts only when the string is at least 64 characters long.
            trimmed.startsWith("Qk") && trimmed.length >= 64 -> "image/bmp"
            else -> null
        }
        // A matching prefix is not enough on its own: the whole string must also pass the
        // character check.
        if (byHeader != null && looksLikeBase64Body(trimmed)) {
            return byHeader
        }

        // Fallback for unknown long base64 payload without recognizable header.
        if (
            trimmed.length >= 64 &&
            !trimmed.contains("://") &&
            !hasImageFileExtension(trimmed) &&
            looksLikeBase64Body(trimmed)
        ) {
            // Long text that contains no "://", does not end in a common image extension and
            // passes the body check is treated as JPEG, so a plain file name such as "photo.png"
            // is not taken for Base64.
            return "image/jpeg"
        }

        return null
    }

    private fun hasImageFileExtension(s: String): Boolean {
        val lower = s.lowercase()
        return lower.endsWith(".jpg") ||
            lower.endsWith(".jpeg") ||
            lower.endsWith(".png") ||
            lower.endsWith(".webp") ||
            lower.endsWith(".gif")
    }

    /**
     * Whitespace is skipped, standard and URL-safe Base64 characters are counted, and any other
     * character rejects the string. At least 16 counted characters are needed, so "abc" fails.
     */
    private fun looksLikeBase64Body(s: String): Boolean {
        var validChars = 0
        for (ch in s) {
            when (ch) {
                '\n', '\r', '\t', ' ' -> Unit
                in 'A'..'Z',
                in 'a'..'z',
                in '0'..'9',
                '+', '/', '=', '-', '_' -> validChars++
                else -> return false
            }
        }
        return validChars >= 16
    }

    private fun cleanBase64Payload(payload: String): String {
        val cleaned = buildString(payload.length) {
            payload.forEach { ch ->
                when (ch) {
                    '\n', '\r', '\t', ' ' -> Unit
                    '-' -> append('+')
                    '_' -> append('/')
                    else -> append(ch)
                }
            }
        }
        // Pads to a multiple of four: 22 characters leave a remainder of 2, so "==" is appended to
        // reach 24.
        val remainder = cleaned.length % 4
        if (remainder == 0) return cleaned
        return cleaned + "=".repeat(4 - remainder)
    }

    /**
     * Only "image/jpg" and "application/octet-stream" are mapped, to "image/jpeg". Any other value
     * is returned with its original case.
     */
    private fun String.normalizeImageMime(): String {
        val lower = lowercase()
        return when (lower) {
            "image/jpg", "application/octet-stream" -> "image/jpeg"
            else -> this
        }
    }
}
