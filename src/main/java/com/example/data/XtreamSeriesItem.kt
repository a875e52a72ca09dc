/*
 * Holds one series list entry: its ids, display text and metadata, with the cover and ratings
 * optional.
 */
package com.example.data

data class XtreamSeriesItem(
    val num: Int,
    val seriesId: Int,
    val name: String,
    val cover: String?,
    val plot: String,
    val cast: String,
    val director: String,
    val genre: String,
    val releaseDate: String,
    val rating: String?,
    val ratingFiveBased: Double?,
    val categoryId: String
)
