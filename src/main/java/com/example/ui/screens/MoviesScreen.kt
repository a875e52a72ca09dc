/*
 * Builds the movies tab and the building blocks marked internal that it reuses: a tab scaffold
 * with a header, category chips and a poster grid, a poster card, a detail page frame, message
 * text and info lines. MoviesScreen holds no state of its own. It hands its lists and flags to
 * MediaTabScaffold, fills the grid with PosterCards and, while a movie is selected, draws
 * MovieDetail over the scaffold in the same Box. Every choice goes back out through a callback, so
 * the caller owns the category, search, selected movie and loading flags.
 */
package com.example.ui.screens

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.XtreamVodCategory
import com.example.data.XtreamVodDetail
import com.example.data.XtreamVodItem
import com.example.ui.components.StavoHeader
import com.example.ui.theme.StavoPrimary
import com.example.ui.theme.StavoThemeMode
import com.example.ui.theme.bebasNeueFontFamily

/**
 * Stateless movies tab. While selectedMovieDetail is set its detail covers the list; the info
 * from get_vod_info fills in once selectedMovieInfo arrives.
 */
@Composable
fun MoviesScreen(
    vodCategories: List<XtreamVodCategory>,
    selectedVodCategoryId: String?,
    filteredVodMovies: List<XtreamVodItem>,
    isVodLoading: Boolean,
    vodErrorMessage: String?,
    isVodSearchOpen: Boolean,
    vodSearchQuery: String,
    themeMode: StavoThemeMode,
    hasActiveUpdate: Boolean,
    selectedMovieDetail: XtreamVodItem?,
    selectedMovieInfo: XtreamVodDetail?,
    isMovieInfoLoading: Boolean,
    onToggleSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onCycleTheme: () -> Unit,
    onOpenUpdate: () -> Unit,
    onCategorySelect: (String?) -> Unit,
    onRefresh: () -> Unit,
    onMovieSelect: (XtreamVodItem?) -> Unit,
    onMoviePlay: (XtreamVodItem) -> Unit
) {
    // The Box stacks the detail on top of the scaffold. The scaffold stays composed underneath, so
    // the grid keeps its scroll position while a movie is open.
    Box(modifier = Modifier.fillMaxSize()) {
        // Categories are turned into id and name pairs, so the scaffold does not depend on the
        // movie category type.
        MediaTabScaffold(
            tagPrefix = "vod",
            searchPlaceholder = "Search movies...",
            categories = vodCategories.map { it.categoryId to it.categoryName },
            selectedCategoryId = selectedVodCategoryId,
            isEmpty = filteredVodMovies.isEmpty(),
            emptyTitle = "No Movies Found",
            isLoading = isVodLoading,
            errorMessage = vodErrorMessage,
            isSearchOpen = isVodSearchOpen,
            searchQuery = vodSearchQuery,
            themeMode = themeMode,
            hasActiveUpdate = hasActiveUpdate,
            onToggleSearch = onToggleSearch,
            onQueryChange = onQueryChange,
            onCycleTheme = onCycleTheme,
            onOpenUpdate = onOpenUpdate,
            onCategorySelect = onCategorySelect,
            onRefresh = onRefresh
        ) {
            // Each poster's tag carries the stream id so that tests can find a movie by id. A tap
            // only selects the movie; playback waits for the Play button on the detail page.
            items(filteredVodMovies) { movie ->
                PosterCard(
                    title = movie.name,
                    imageUrl = movie.streamIcon,
                    testTag = "vod_poster_${movie.streamId}",
                    onClick = { onMovieSelect(movie) }
                )
            }
        }

        // onBack passes null, which clears the selection and so removes the detail. onPlay hands
        // back the movie that is open at the time of the tap.
        if (selectedMovieDetail != null) {
            MovieDetail(
                movie = selectedMovieDetail,
                info = selectedMovieInfo,
                isInfoLoading = isMovieInfoLoading,
                onBack = { onMovieSelect(null) },
                onPlay = { onMoviePlay(selectedMovieDetail) }
            )
        }
    }
}

/**
 * Header, category chips and a pull-to-refresh poster grid with its loading, error and empty
 * states; shared by the movies and series tabs, whose test tags start with tagPrefix.
 */
@Composable
internal fun MediaTabScaffold(
    tagPrefix: String,
    searchPlaceholder: String,
    categories: List<Pair<String, String>>,
    selectedCategoryId: String?,
    isEmpty: Boolean,
    emptyTitle: String,
    isLoading: Boolean,
    errorMessage: String?,
    isSearchOpen: Boolean,
    searchQuery: String,
    themeMode: StavoThemeMode,
    hasActiveUpdate: Boolean,
    onToggleSearch: () -> Unit,
    onQueryChange: (String) -> Unit,
    onCycleTheme: () -> Unit,
    onOpenUpdate: () -> Unit,
    onCategorySelect: (String?) -> Unit,
    onRefresh: () -> Unit,
    gridContent: LazyGridScope.() -> Unit
) {
    // With zero content insets, the Scaffold adds no system bar padding of its own, so
    // paddingValues holds only the space taken by the top bar.
    Scaffold(
        modifier = Modifier
            .fillMaxSize()
            .testTag("${tagPrefix}Screen"),
        topBar = {
            StavoHeader(
                isSearchOpen = isSearchOpen,
                searchQuery = searchQuery,
                themeMode = themeMode,
                hasActiveUpdate = hasActiveUpdate,
                isRefreshing = isLoading,
                searchPlaceholder = searchPlaceholder,
                searchToggleTestTag = "${tagPrefix}SearchToggle",
                searchInputTestTag = "${tagPrefix}SearchInput",
                onToggleSearch = onToggleSearch,
                onSearchQueryChange = onQueryChange,
                onCycleTheme = onCycleTheme,
                onOpenUpdatePrompt = onOpenUpdate,
                onRefresh = onRefresh
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // The first chip (null) stands for all categories.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(7.dp)
            ) {
                // ALL is selected only when selectedCategoryId is null. An id that matches no
                // category in the list leaves every chip unselected.
                item {
                    MediaChip(
                        label = "ALL",
                        isSelected = selectedCategoryId == null,
                        testTag = "${tagPrefix}_cat_chip_all",
                        onClick = { onCategorySelect(null) }
                    )
                }
                // Each pair is split into its id and name. The id decides both selection and the
                // chip's tag, and the name is only shown.
                items(categories) { (id, name) ->
                    MediaChip(
                        label = name,
                        isSelected = selectedCategoryId == id,
                        testTag = "${tagPrefix}_cat_chip_$id",
                        onClick = { onCategorySelect(id) }
                    )
                }
            }

            // A load over posters already shown uses the pull indicator instead of the loading
            // state, as HomeScreen does for a refresh.
            PullToRefreshBox(
                isRefreshing = isLoading && !isEmpty,
                onRefresh = onRefresh,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
            ) {
                // The order of checks decides what shows. Loading wins only while the grid is
                // empty, so a refresh over posters already shown keeps the content. An error comes
                // before the empty check and also replaces posters: with 12 posters and an error
                // message the state is "error", while a load with 0 posters is "loading".
                val contentState = when {
                    isLoading && isEmpty -> "loading"
                    errorMessage != null -> "error"
                    isEmpty -> "empty"
                    else -> "content"
                }
                // Crossfade is keyed on this string, so the 300 ms linear fade runs only when the
                // state changes, not each time the posters change.
                Crossfade(
                    targetState = contentState,
                    animationSpec = tween(300, easing = LinearEasing),
                    label = "${tagPrefix}StateCrossfade"
                ) { state ->
                    if (state == "content") {
                        // Fits as many columns of at least 108 dp as the width allows. For
                        // example, a 392 dp width minus 32 dp of padding leaves 360 dp, and (360 +
                        // 10) / (108 + 10) gives 3 columns.
                        LazyVerticalGrid(
                            columns = GridCells.Adaptive(minSize = 108.dp),
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(16.dp),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalArrangement = Arrangement.spacedBy(14.dp),
                            content = gridContent
                        )
                    } else {
                        // Scrollable so the pull gesture reaches PullToRefreshBox here too.
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(horizontal = 24.dp, vertical = 64.dp)
                                .testTag("${tagPrefix}_$state"),
                            contentAlignment = Alignment.TopCenter
                        ) {
                            // The state value doubles as the tag suffix above, so tests see
                            // vod_loading, vod_error or vod_empty for the movies tab.
                            when (state) {
                                "loading" -> CircularProgressIndicator(color = StavoPrimary)
                                "error" -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                                    // During the fade out of the old "error" content, errorMessage
                                    // may already be null, so orEmpty keeps the title from showing
                                    // "null".
                                    MessageText(title = errorMessage.orEmpty(), subtitle = "Pull down or retry to load again")
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Retry calls the same onRefresh as the pull gesture and the
                                    // header's refresh.
                                    OutlinedButton(onClick = onRefresh) { Text("Retry") }
                                }
                                else -> MessageText(title = emptyTitle, subtitle = "Try a different category or search")
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun MediaChip(label: String, isSelected: Boolean, testTag: String, onClick: () -> Unit) {
    // The large corner radius turns the chip into a full pill at any width. When selected, both
    // the fill and the border take the primary color and the label turns white.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(34.dp)
            .testTag(testTag),
        shape = RoundedCornerShape(999.dp),
        color = if (isSelected) StavoPrimary else MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, if (isSelected) StavoPrimary else MaterialTheme.colorScheme.outline)
    ) {
        Box(modifier = Modifier.padding(horizontal = 14.dp), contentAlignment = Alignment.Center) {
            // The label is uppercased for display only; the category id and name passed in stay as
            // they are.
            Text(
                text = label.uppercase(),
                style = TextStyle(
                    color = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface,
                    fontSize = 15.sp,
                    fontFamily = bebasNeueFontFamily,
                    letterSpacing = 1.sp
                )
            )
        }
    }
}

/**
 * A centered title with a smaller, dimmer subtitle beneath it, used for the error and empty
 * states.
 */
@Composable
internal fun MessageText(title: String, subtitle: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = subtitle,
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
        )
    }
}

/**
 * A 2:3 poster loaded by Coil, with the title under it.
 */
@Composable
internal fun PosterCard(title: String, imageUrl: String?, testTag: String, onClick: () -> Unit) {
    // The clip comes before clickable, so the touch ripple stays inside the rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .testTag(testTag)
    ) {
        // The surfaceVariant background shows while the image loads, or for good when imageUrl is
        // null or fails to load.
        AsyncImage(
            model = imageUrl,
            contentDescription = title,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(2f / 3f)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant)
        )
        // A long title stops at two lines and ends with an ellipsis, so cards in a grid row stay
        // close in height.
        Text(
            text = title,
            modifier = Modifier.padding(top = 6.dp, start = 2.dp, end = 2.dp),
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        )
    }
}

/**
 * Full-size detail page with a back arrow and a title; covers the tab below it.
 */
@Composable
internal fun DetailPage(title: String, testTag: String, onBack: () -> Unit, content: @Composable () -> Unit) {
    // The Surface fills the screen and paints the background color, so nothing of the tab behind
    // it shows through.
    Surface(
        modifier = Modifier
            .fillMaxSize()
            .testTag(testTag),
        color = MaterialTheme.colorScheme.background
    ) {
        // Status bar padding keeps the back arrow and title below the system status bar, since the
        // page covers the whole screen.
        Column(modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = onBack, modifier = Modifier.testTag("${testTag}_back")) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                        contentDescription = "Back",
                        tint = MaterialTheme.colorScheme.onSurface
                    )
                }
                Text(
                    text = title,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.titleMedium.copy(
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.SemiBold
                    )
                )
            }
            // The content is placed under the 58 dp bar and handles its own scrolling.
            content()
        }
    }
}

/** Label and text of one info line; nothing is shown for a blank value. */
@Composable
internal fun InfoLine(label: String, value: String?) {
    // Null, an empty string and a string of only spaces all draw nothing, and the top padding is
    // skipped as well.
    if (value.isNullOrBlank()) return
    Text(
        text = "$label: $value",
        modifier = Modifier.padding(top = 6.dp),
        style = MaterialTheme.typography.bodySmall.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )
    )
}

@Composable
private fun MovieDetail(
    movie: XtreamVodItem,
    info: XtreamVodDetail?,
    isInfoLoading: Boolean,
    onBack: () -> Unit,
    onPlay: () -> Unit
) {
    // The title comes from the info only when that name is present and not blank; otherwise it
    // falls back to the list item's name, which is what shows before the info arrives.
    DetailPage(title = info?.name?.ifBlank { null } ?: movie.name, testTag = "movie_detail", onBack = onBack) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            // The 16:9 backdrop and its spacer appear only when the info holds a non-blank
            // backdrop URL.
            if (!info?.backdropUrl.isNullOrBlank()) {
                AsyncImage(
                    model = info?.backdropUrl,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(12.dp))
                )
                Spacer(modifier = Modifier.height(14.dp))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                // The info's icon wins whenever it is not null. Before the info arrives, the list
                // item's icon is shown.
                AsyncImage(
                    model = info?.streamIcon ?: movie.streamIcon,
                    contentDescription = movie.name,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier
                        .width(110.dp)
                        .aspectRatio(2f / 3f)
                        .clip(RoundedCornerShape(12.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                )
                Column {
                    InfoLine("Genre", info?.genre)
                    InfoLine("Released", info?.releaseDate)
                    InfoLine("Duration", info?.duration)
                    // The rating falls back to the list item's rating, so a rating can show before
                    // the info has loaded.
                    InfoLine("Rating", info?.rating ?: movie.rating)
                    Spacer(modifier = Modifier.height(12.dp))
                    Button(
                        onClick = onPlay,
                        modifier = Modifier.testTag("movie_play"),
                        colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary, contentColor = Color.White)
                    ) {
                        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
                        Text(text = "Play", modifier = Modifier.padding(start = 6.dp))
                    }
                }
            }
            // This small spinner is shown whenever isInfoLoading is true, even when earlier info
            // is already on screen.
            if (isInfoLoading) {
                CircularProgressIndicator(
                    modifier = Modifier
                        .padding(top = 16.dp)
                        .size(24.dp)
                        .testTag("movie_info_loading"),
                    color = StavoPrimary,
                    strokeWidth = 2.dp
                )
            }
            // The plot appears only once the info carries one. Cast and Director below follow the
            // blank rule of InfoLine.
            info?.plot?.let {
                Text(
                    text = it,
                    modifier = Modifier.padding(top = 16.dp),
                    style = MaterialTheme.typography.bodyMedium.copy(color = MaterialTheme.colorScheme.onBackground)
                )
            }
            InfoLine("Cast", info?.cast)
            InfoLine("Director", info?.director)
        }
    }
}
