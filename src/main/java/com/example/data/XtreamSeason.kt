/*
 * One season's number, name, episode count and optional descriptive details.
 */
package com.example.data

data class XtreamSeason(
    val id: Long,
    val seasonNumber: Int,
    val name: String,
    val episodeCount: Int,
    val overview: String?,
    val cover: String?,
    val airDate: String?
)
