package com.example.data

/**
 * episodesMap is keyed by season number, each list sorted by episode number.
 */
data class XtreamSeriesDetail(
    val seriesId: Int,
    val series: XtreamSeriesItem,
    val seasons: List<XtreamSeason>,
    val episodesMap: Map<Int, List<XtreamEpisode>>
)
