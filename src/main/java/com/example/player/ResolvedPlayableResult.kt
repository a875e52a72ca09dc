/*
 * Resolved stream URL and headers, plus chosen server index, fallback flag and status note.
 */
package com.example.player

data class ResolvedPlayableResult(
    val resolvedUrl: String,
    val headers: Map<String, String>,
    val mimeType: String?,
    val selectedServerIndex: Int,
    val isFallback: Boolean,
    val statusNote: String,
    val clearKey: ClearKeyInfo? = null
)
