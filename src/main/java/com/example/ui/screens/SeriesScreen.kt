/*
 * Renders the series tab as two layers in one Box: a searchable, category-filtered poster list
 * inside MediaTabScaffold, and a detail page for one series drawn over it. All data and every
 * change come from the caller as parameters and callbacks. The only local state is openedSeries,
 * set when a poster is tapped. The detail layer appears whenever a detail, its loading flag or its
 * error is set, and it chooses a spinner, an error message or SeriesDetailContent, checked in that
 * order. SeriesDetailContent shows a header, a row of season chips and the episodes of
 * selectedSeasonNumber, each drawn by EpisodeRow. An episode tap is passed up together with its
 * series.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.XtreamEpisode
import com.example.data.XtreamSeriesCategory
import com.example.data.XtreamSeriesDetail
import com.example.data.XtreamSeriesItem
import com.example.ui.theme.StavoPrimary
import com.example.ui.theme.StavoThemeMode

/**
 * Stateless series tab. After onSeriesSelect the detail covers the list: loading first, then the
 * seasons and the selected season's episodes, or seriesDetailError when the load failed.
 */
@Composable
fun SeriesScreen(
    seriesCategories: List<XtreamSeriesCategory>,
    selectedSeriesCategoryId: String?,
    filteredSeriesList: List<XtreamSeriesItem>,
    isSeriesLoading: Boolean,
    seriesErrorMessage: String?,
    isSeriesSearchOpen: Boolean,
    seriesSearchQuery: String,
    themeMode: StavoThemeMode,
    hasActiveUpdate: Boolean,
    selectedSeriesDetail: XtreamSeriesDetail?,
    isSeriesDetailLoading: Boolean,
    seriesDetailError: String?,
    selectedSeasonNumber: Int,
    onToggleSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onCycleTheme: () -> Unit,
    onOpenUpdate: () -> Unit,
    onCategorySelect: (String?) -> Unit,
    onRefresh: () -> Unit,
    onSeriesSelect: (XtreamSeriesItem) -> Unit,
    onSeriesDetailDismiss: () -> Unit,
    onSeasonSelect: (Int) -> Unit,
    onEpisodePlay: (XtreamSeriesItem, XtreamEpisode) -> Unit
) {
    // The tapped list item names the detail while it loads; the detail's own series (built from
    // get_series_info) stands in when the detail outlives this screen, as after a tab switch.
    var openedSeries by remember { mutableStateOf<XtreamSeriesItem?>(null) }

    // The detail page is composed after the scaffold in the same Box, so it is drawn on top of the
    // list instead of replacing it. The list stays in composition underneath, with its scroll
    // position intact.
    Box(modifier = Modifier.fillMaxSize()) {
        // Categories are turned into (id, name) pairs for the scaffold. isEmpty comes from the
        // already filtered list, so it is also true for a search with no hits.
        MediaTabScaffold(
            tagPrefix = "series",
            searchPlaceholder = "Search series, genres, cast...",
            categories = seriesCategories.map { it.categoryId to it.categoryName },
            selectedCategoryId = selectedSeriesCategoryId,
            isEmpty = filteredSeriesList.isEmpty(),
            emptyTitle = "No Series Found",
            isLoading = isSeriesLoading,
            errorMessage = seriesErrorMessage,
            isSearchOpen = isSeriesSearchOpen,
            searchQuery = seriesSearchQuery,
            themeMode = themeMode,
            hasActiveUpdate = hasActiveUpdate,
            onToggleSearch = onToggleSearch,
            onQueryChange = onQueryChange,
            onCycleTheme = onCycleTheme,
            onOpenUpdate = onOpenUpdate,
            onCategorySelect = onCategorySelect,
            onRefresh = onRefresh
        ) {
            // openedSeries is set before onSeriesSelect, so the next composition already has a
            // title for the page. The "series_poster_<id>" tags are what tests read poster order
            // from.
            items(filteredSeriesList) { series ->
                PosterCard(
                    title = series.name,
                    imageUrl = series.cover,
                    testTag = "series_poster_${series.seriesId}",
                    onClick = {
                        openedSeries = series
                        onSeriesSelect(series)
                    }
                )
            }
        }

        // The page stays up while any one of the three values is set, so closing it needs the
        // caller to clear all of them.
        if (selectedSeriesDetail != null || isSeriesDetailLoading || seriesDetailError != null) {
            // openedSeries is kept when no detail has arrived yet, because the comparison then
            // falls back to its own id, or when its id matches the detail's. Otherwise the
            // detail's series is used. Example: openedSeries 22 with a detail for 23 gives 23's
            // series from the detail. openedSeries 23 while loading keeps 23.
            val series = openedSeries?.takeIf { it.seriesId == (selectedSeriesDetail?.seriesId ?: it.seriesId) }
                ?: selectedSeriesDetail?.series
            // The title is empty when neither source has a series, for instance while loading with
            // openedSeries unset.
            DetailPage(title = series?.name.orEmpty(), testTag = "series_detail", onBack = onSeriesDetailDismiss) {
                // Loading is checked first, so a detail left over from another series is never
                // shown while a new one loads.
                when {
                    isSeriesDetailLoading -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(modifier = Modifier.testTag("series_detail_loading"), color = StavoPrimary)
                    }
                    // Without a detail, or without a series to show it under, the error branch is
                    // taken. If seriesDetailError is null here, orEmpty turns the title into an
                    // empty string.
                    selectedSeriesDetail == null || series == null -> Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .padding(24.dp)
                            .testTag("series_detail_error"),
                        contentAlignment = Alignment.Center
                    ) {
                        MessageText(title = seriesDetailError.orEmpty(), subtitle = "Go back and try again")
                    }
                    else -> SeriesDetailContent(
                        detail = selectedSeriesDetail,
                        series = series,
                        selectedSeasonNumber = selectedSeasonNumber,
                        onSeasonSelect = onSeasonSelect,
                        onEpisodePlay = { episode -> onEpisodePlay(series, episode) }
                    )
                }
            }
        }
    }
}

/**
 * Lays out one series' header, season chips and episodes in a single LazyColumn. The detail and
 * the series are non-null by the time this is called. The season choice lives with the caller,
 * through selectedSeasonNumber and onSeasonSelect.
 */
@Composable
private fun SeriesDetailContent(
    detail: XtreamSeriesDetail,
    series: XtreamSeriesItem,
    selectedSeasonNumber: Int,
    onSeasonSelect: (Int) -> Unit,
    onEpisodePlay: (XtreamEpisode) -> Unit
) {
    // A season number with no entry in episodesMap gives an empty list rather than null, which the
    // "No Episodes" row below handles.
    val episodes = detail.episodesMap[selectedSeasonNumber].orEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Poster, info lines and plot form one lazy item, so they scroll away together.
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                AsyncImage(
                    model = series.cover,
                    contentDescription = series.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(110.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
                Column {
                    InfoLine("Genre", series.genre)
                    InfoLine("Released", series.releaseDate)
                    InfoLine("Rating", series.rating)
                    InfoLine("Cast", series.cast)
                    InfoLine("Director", series.director)
                }
            }
            // A blank plot is left out entirely, so no empty 14dp gap appears under the header.
            series.plot.takeIf { it.isNotBlank() }?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 14.dp),
                    style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onBackground)
                )
            }
        }

        // The chips sit in a horizontal LazyRow nested as a single item of the vertical list, so
        // any number of seasons scrolls sideways without pushing the episodes down.
        item {
            LazyRow(
                modifier = Modifier.padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // A chip is highlighted when its seasonNumber equals selectedSeasonNumber. Tapping
                // only passes the number up. The highlight and the episode list change once the
                // caller updates selectedSeasonNumber.
                items(detail.seasons) { season ->
                    val isSelected = season.seasonNumber == selectedSeasonNumber
                    // A 999dp corner radius is more than half of the 34dp height, so each chip is
                    // drawn as a full pill.
                    Surface(
                        onClick = { onSeasonSelect(season.seasonNumber) },
                        modifier = Modifier
                            .height(34.dp)
                            .testTag("season_chip_${season.seasonNumber}"),
                        shape = RoundedCornerShape(999.dp),
                        color = if (isSelected) StavoPrimary else MaterialTheme.colorScheme.surface,
                        border = BorderStroke(1.dp, if (isSelected) StavoPrimary else MaterialTheme.colorScheme.outline)
                    ) {
                        Box(modifier = Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
                            Text(
                                text = season.name,
                                style = MaterialTheme.typography.labelLarge.copy(
                                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                                    fontSize = 13.sp
                                )
                            )
                        }
                    }
                }
            }
        }

        // An empty season shows this one message row. The items call below then adds nothing.
        if (episodes.isEmpty()) {
            item {
                MessageText(title = "No Episodes", subtitle = "This season has no episodes yet")
            }
        }
        // No sorting happens here, so episodes appear in the order of the list stored in
        // episodesMap.
        items(episodes) { episode ->
            EpisodeRow(episode = episode, onPlay = { onEpisodePlay(episode) })
        }
    }
}

/**
 * Draws one episode as a clickable card: a round play badge, a title line and an optional line
 * with duration and release date. A tap anywhere on the card calls onPlay, not only on the badge.
 */
@Composable
private fun EpisodeRow(episode: XtreamEpisode, onPlay: () -> Unit) {
    Surface(
        onClick = onPlay,
        modifier = Modifier
            .fillMaxWidth()
            .testTag("episode_${episode.id}"),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(34.dp)
                    .clip(RoundedCornerShape(999.dp))
                    .background(StavoPrimary),
                contentAlignment = Alignment.Center
            ) {
                Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = "Play", tint = Color.White, modifier = Modifier.size(18.dp))
            }
            Column(modifier = Modifier.weight(1f)) {
                // The title is prefixed with episodeNum and falls back when blank: episodeNum 2
                // with an empty title reads "2. Episode 2". It is cut to one line with an
                // ellipsis.
                Text(
                    text = "${episode.episodeNum}. ${episode.title.ifBlank { "Episode ${episode.episodeNum}" }}",
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                        fontWeight = FontWeight.Medium
                    )
                )
                // listOfNotNull drops a null value and the filter drops a blank one. A duration of
                // "42:00" with an empty date gives just "42:00"; with both present, a bullet joins
                // them.
                val meta = listOfNotNull(episode.duration, episode.releaseDate).filter { it.isNotBlank() }
                // With neither value present, no second line is drawn.
                if (meta.isNotEmpty()) {
                    Text(
                        text = meta.joinToString(" • "),
                        style = MaterialTheme.typography.bodySmall.copy(
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 11.sp
                        )
                    )
                }
            }
        }
    }
}
