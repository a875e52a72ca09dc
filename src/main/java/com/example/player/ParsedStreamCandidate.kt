/*
 * Holds one parsed stream's URL, headers, optional MIME type and ClearKey data.
 */
package com.example.player

data class ParsedStreamCandidate(
    val mediaUrl: String,
    val headers: Map<String, String>,
    val mimeType: String?,
    val clearKey: ClearKeyInfo? = null
)
