package com.example.data

/**
 * One playable source of a match: the label shown in the server list and its stream URL, which
 * may carry `|`-separated request headers.
 */
data class StreamServer(
    val name: String,
    val url: String
)
