package com.example.data

/**
 * Only id and name are always set; blank values from the server are kept as null.
 */
data class XtreamVodDetail(
    val id: Int,
    val name: String,
    val streamIcon: String?,
    val backdropUrl: String?,
    val plot: String?,
    val cast: String?,
    val director: String?,
    val genre: String?,
    val releaseDate: String?,
    val duration: String?,
    val rating: String?,
    val containerExtension: String?
)
