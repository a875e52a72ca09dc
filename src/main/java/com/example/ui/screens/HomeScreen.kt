/*
 * Renders the home screen of a match listing from one StavoUiState snapshot and hands user actions
 * back through the caller's callbacks; the only state it keeps is a short-lived toast message.
 * HomeScreen stacks a header, a category grid, a status filter bar and a pull-to-refresh area.
 * That area crossfades between a pulsing skeleton, an empty view and GroupedSectionsList. A
 * floating pill sits above them and shows snackbar text for three seconds. GroupedSectionsList
 * turns the filtered matches into live, per-day upcoming and recent sections, or into one section
 * for a narrower filter. The skeleton helpers copy the spacing of the real headers and rows.
 */
package com.example.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.MatchItem
import com.example.data.MatchStatusFilter
import com.example.ui.components.CategoryGrid
import com.example.ui.components.MatchCardSkeleton
import com.example.ui.components.MatchItemRow
import com.example.ui.components.StavoHeader
import com.example.ui.components.StavoStatusBar
import com.example.ui.components.formatUpcomingTime
import com.example.ui.theme.StavoPrimary
import com.example.viewmodel.StavoUiState

import java.util.Locale

import kotlinx.coroutines.delay

/**
 * Passes uiState fields and callbacks straight to the child composables and never edits uiState
 * itself. onBrandLogoPositioned defaults to null and is handed to StavoHeader unchanged. The
 * header treats the splash as active while it is showing and also while it is fading.
 */
@Composable
fun HomeScreen(
    uiState: StavoUiState,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onCycleTheme: () -> Unit,
    onOpenUpdatePrompt: () -> Unit,
    onRefresh: () -> Unit,
    onSelectCategory: (String) -> Unit,
    onSelectStatusFilter: (MatchStatusFilter) -> Unit,
    onWatchMatch: (MatchItem) -> Unit,
    onToggleReminder: (MatchItem) -> Unit,
    onClearSnackbar: () -> Unit,
    onBrandLogoPositioned: ((Rect) -> Unit)? = null,
    modifier: Modifier = Modifier
) {
    // Keeps its own copy of the shown text so the pill stays up after uiState.snackbarMessage is
    // cleared. With no remember key, the value resets only when HomeScreen leaves composition.
    val activeToastMessage = remember { mutableStateOf<String?>(null) }
    
    // Auto-dismiss custom toast event shortly after it arrives
    LaunchedEffect(uiState.snackbarMessage) {
        // A null or blank message is ignored. When onClearSnackbar blanks the message, the effect
        // runs again and does nothing.
        if (!uiState.snackbarMessage.isNullOrBlank()) {
            // A new message that replaces one still on screen changes the key of the timer effect
            // below, so the three seconds start again. The same text arriving again leaves the key
            // unchanged, so the running timer just finishes.
            activeToastMessage.value = uiState.snackbarMessage
            // Clearing the upstream message right away means the next message, even identical
            // text, changes this effect's key and runs it again. If it stayed set, a repeat of the
            // same text would never show.
            onClearSnackbar()
        }
    }
    // Keyed on the shown text, so clearing the message above does not cancel the wait.
    LaunchedEffect(activeToastMessage.value) {
        if (activeToastMessage.value != null) {
            // Waits 3000 ms. If the key changes during the wait, this coroutine is cancelled, so
            // only the newest message ever reaches the reset below.
            delay(3000)
            // Setting the value to null starts the pill's exit animation and finishes this effect.
            // Because the key changes to null, the effect runs once more and does nothing.
            activeToastMessage.value = null
        }
    }

    // Checks allMatches, not filteredMatches, so the grid's live flag ignores the category and
    // status filters. The value is computed again only when the list key compares unequal.
    val hasAnyLive = remember(uiState.allMatches) {
        // For example, 30 matches with one live among them gives true, even when the current
        // filter hides that match.
        uiState.allMatches.any { it.isLive }
    }

    // Zero contentWindowInsets means the Scaffold adds no system-bar padding, so paddingValues
    // covers only what the top bar takes.
    Scaffold(
        modifier = modifier
            .fillMaxSize()
            .testTag("appShell"),
        topBar = {
            StavoHeader(
                isSearchOpen = uiState.isSearchOpen,
                searchQuery = uiState.searchQuery,
                themeMode = uiState.themeMode,
                hasActiveUpdate = uiState.hasActiveUpdate,
                isRefreshing = uiState.isRefreshing,
                isSplashActive = uiState.isSplashActive || uiState.isSplashFading,
                onToggleSearch = onToggleSearch,
                onSearchQueryChange = onSearchQueryChange,
                onCycleTheme = onCycleTheme,
                onOpenUpdatePrompt = onOpenUpdatePrompt,
                onRefresh = onRefresh,
                onBrandLogoPositioned = onBrandLogoPositioned
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
        contentWindowInsets = WindowInsets(0, 0, 0, 0)
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentAlignment = Alignment.TopCenter
        ) {
            // fillMaxSize followed by widthIn caps the column at 680dp. The parent Box's TopCenter
            // alignment then centres it on wider screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .widthIn(max = 680.dp), // Center layout on ultra-wide displays / tablets
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Category grid controls
                CategoryGrid(
                    categories = uiState.categories,
                    selectedCategoryKey = uiState.selectedCategoryKey,
                    totalMatchesCount = uiState.allMatches.size,
                    hasAnyLive = hasAnyLive,
                    onSelectCategory = onSelectCategory
                )

                // Event status pill filters row
                StavoStatusBar(
                    selectedFilter = uiState.selectedStatusFilter,
                    statusCounts = uiState.statusCounts,
                    onSelectFilter = onSelectStatusFilter
                )

                // Fluid pull-to-refresh swipe container
                PullToRefreshBox(
                    isRefreshing = uiState.isRefreshing,
                    onRefresh = onRefresh,
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    // State transitions using a fluid Crossfade container
                    val contentState = when {
                        // The skeleton shows only on a first load with no data yet. For example,
                        // isLoading with 12 matches already loaded keeps the list, and the refresh
                        // indicator shows progress instead.
                        uiState.isLoading && uiState.allMatches.isEmpty() -> "loading"
                        // This checks the filtered list. With 10 matches where the chosen category
                        // and status leave none, the empty view appears, not the loader.
                        uiState.filteredMatches.isEmpty() -> "empty"
                        else -> "content"
                    }

                    // The crossfade runs only when the state string changes between loading, empty
                    // and content. New matches inside the content state just recompose
                    // GroupedSectionsList without a fade.
                    Crossfade(
                        targetState = contentState,
                        animationSpec = tween(300, easing = LinearEasing),
                        label = "contentStateCrossfade"
                    ) { state ->
                        when (state) {
                            "loading" -> {
                                // The vertical scroll lets the pull gesture produce the nested
                                // scroll events PullToRefreshBox reacts to, so pulling still
                                // refreshes while the skeleton shows.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .verticalScroll(rememberScrollState()),
                                    contentAlignment = Alignment.TopStart
                                ) {
                                    // The skeleton is pinned to the top-left corner so it lines up
                                    // with where the real list's first rows will appear.
                                    SkeletonList()
                                }
                            }
                            "empty" -> {
                                // It gets the same scroll wrapper as the loading state, so
                                // pull-to-refresh also works from the empty view, which is centred
                                // here.
                                Box(
                                    modifier = Modifier
                                        .fillMaxSize()
                                        .verticalScroll(rememberScrollState()),
                                    contentAlignment = Alignment.Center
                                ) {
                                    EmptyStateView()
                                }
                            }
                            else -> {
                                // The lazy list scrolls by itself, so it needs no scroll wrapper
                                // for pull-to-refresh.
                                GroupedSectionsList(
                                    matches = uiState.filteredMatches,
                                    selectedFilter = uiState.selectedStatusFilter,
                                    onWatchMatch = onWatchMatch,
                                    onToggleReminder = onToggleReminder
                                )
                            }
                        }
                    }
                }
            }

            // Floating Custom Snackbar Pill
            AnimatedVisibility(
                visible = activeToastMessage.value != null,
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = 24.dp),
                enter = fadeIn() + slideInVertically { it / 2 },
                exit = fadeOut() + slideOutVertically { it / 2 }
            ) {
                // A 999dp corner radius is bigger than half the pill's height, so the ends come
                // out fully round at any text length. The surface uses the onBackground colour and
                // the text uses background, which flips the theme colours.
                Surface(
                    modifier = Modifier.padding(horizontal = 20.dp),
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.onBackground,
                    shadowElevation = 8.dp
                ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                    ) {
                        // The icon is decorative, so it has a null content description; the text
                        // carries the message.
                        Icon(
                            imageVector = Icons.Outlined.CheckCircle,
                            contentDescription = null,
                            tint = StavoPrimary,
                            modifier = Modifier.size(14.dp)
                        )
                        // During the exit animation the content is still drawn after the value
                        // becomes null. The elvis operator keeps that frame valid by showing empty
                        // text while the pill fades.
                        Text(
                            text = activeToastMessage.value ?: "",
                            style = MaterialTheme.typography.bodySmall.copy(
                                color = MaterialTheme.colorScheme.background,
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Normal
                            )
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds every section into one LazyColumn. Each key carries a section prefix so headers and rows
 * never clash. Keys must be unique within the list, so item ids must not repeat inside a section.
 */
@Composable
private fun GroupedSectionsList(
    matches: List<MatchItem>,
    selectedFilter: MatchStatusFilter,
    onWatchMatch: (MatchItem) -> Unit,
    onToggleReminder: (MatchItem) -> Unit
) {
    // The three lists are computed again only when matches changes. They are always built but used
    // only in the ALL and HOT branch.
    val liveMatches = remember(matches) { matches.filter { it.isLive } }
    val upcomingMatches = remember(matches) { matches.filter { it.isUpcoming } }
    // This holds exactly the matches that are neither live nor upcoming. A match flagged both live
    // and upcoming would appear in both earlier sections under different keys.
    val otherMatches = remember(matches) { matches.filter { !it.isLive && !it.isUpcoming } }

    // The 12dp spacing applies between every pair of items, headers included, so a header sits
    // 12dp above its first row.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .testTag("sectionsWrap"),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // If a specific filter is applied that doesn't fit the ALL structure, just show single flat lists
        if (selectedFilter != MatchStatusFilter.ALL && selectedFilter != MatchStatusFilter.HOT) {
            // In this branch every entry in matches is grouped by day, without checking
            // isUpcoming.
            if (selectedFilter == MatchStatusFilter.UPCOMING) {
                // Filter is UPCOMING ONLY - group by day
                val grouped = matches.groupBy {
                    // Only the first component of formatUpcomingTime's result is used as the
                    // grouping key. groupBy keeps first-seen order, so day sections follow the
                    // order of the incoming list.
                    val (day) = formatUpcomingTime(it.startTimeEpochMillis, it.startTime)
                    day
                }
                // TODAY and TOMORROW get their own phrases. Any other label, such as one for a
                // weekday, becomes "UPCOMING • " followed by that label.
                grouped.forEach { (day, items) ->
                    val title = when (day) {
                        "TODAY" -> "TODAY'S UPCOMING MATCHES"
                        "TOMORROW" -> "TOMORROW'S UPCOMING MATCHES"
                        else -> "UPCOMING • $day"
                    }
                    // The "filter_" prefix differs from the ALL branch keys. Switching between ALL
                    // and UPCOMING therefore gives rows new identities, and the list rebuilds them
                    // instead of moving old ones.
                    item(key = "header_filter_upcoming_$day") {
                        SectionHeadRow(title = title, count = items.size, isLive = false)
                    }
                    // The day and the id together make each key, so an id needs to be unique only
                    // within its day group.
                    items(items, key = { item -> "filter_upcoming_${day}_${item.id}" }) { itemData ->
                        MatchItemRow(
                            match = itemData,
                            onWatchMatch = onWatchMatch,
                            onToggleReminder = onToggleReminder
                        )
                    }
                }
            } else {
                // Flat list for every other single filter
                val title = when (selectedFilter) {
                    // Every filter other than LIVE takes its title from its label, uppercased with
                    // Locale.ROOT, so the result does not change with the device language.
                    MatchStatusFilter.LIVE -> "LIVE NOW"
                    else -> selectedFilter.label.uppercase(Locale.ROOT) + " MATCHES"
                }
                // Only one filter branch runs in a composition, so a fixed header key is enough
                // here. The count is the full filtered list size.
                item(key = "header_single") {
                    SectionHeadRow(title = title, count = matches.size, isLive = selectedFilter == MatchStatusFilter.LIVE)
                }
                // The "single_" prefix keeps these rows apart from the grouped ones when the
                // filter changes.
                items(matches, key = { item -> "single_${item.id}" }) { item ->
                    MatchItemRow(
                        match = item,
                        onWatchMatch = onWatchMatch,
                        onToggleReminder = onToggleReminder
                    )
                }
            }
        } else {
            // ALL status filter or HOT: Show Grouped Lists
            
            // LIVE Section
            if (liveMatches.isNotEmpty()) {
                // This is the only grouped header given the live flag, which colours its dot with
                // StavoPrimary.
                item(key = "header_live") {
                    SectionHeadRow(title = "LIVE NOW", count = liveMatches.size, isLive = true)
                }
                items(liveMatches, key = { item -> "live_${item.id}" }) { item ->
                    MatchItemRow(
                        match = item,
                        onWatchMatch = onWatchMatch,
                        onToggleReminder = onToggleReminder
                    )
                }
            }

            // UPCOMING sections grouped by day
            if (upcomingMatches.isNotEmpty()) {
                // Same day grouping as the UPCOMING filter, but it uses only matches flagged
                // isUpcoming.
                val groupedUpcoming = upcomingMatches.groupBy {
                    val (day) = formatUpcomingTime(it.startTimeEpochMillis, it.startTime)
                    day
                }
                groupedUpcoming.forEach { (day, items) ->
                    val title = when (day) {
                        "TODAY" -> "TODAY'S UPCOMING MATCHES"
                        "TOMORROW" -> "TOMORROW'S UPCOMING MATCHES"
                        else -> "UPCOMING • $day"
                    }
                    // Keys here differ from the filter branch's "header_filter_upcoming_", so each
                    // branch keeps separate item identities.
                    item(key = "header_upcoming_$day") {
                        SectionHeadRow(title = title, count = items.size, isLive = false)
                    }
                    items(items, key = { item -> "upcoming_${day}_${item.id}" }) { itemData ->
                        MatchItemRow(
                            match = itemData,
                            onWatchMatch = onWatchMatch,
                            onToggleReminder = onToggleReminder
                        )
                    }
                }
            }

            // RECENT / PAST Section
            if (otherMatches.isNotEmpty()) {
                // Every match that is neither live nor upcoming lands under RECENT. Since the
                // three sections together cover every match, a non-empty list always shows at
                // least one section.
                item(key = "header_recent") {
                    SectionHeadRow(title = "RECENT", count = otherMatches.size, isLive = false)
                }
                items(otherMatches, key = { item -> "recent_${item.id}" }) { item ->
                    MatchItemRow(
                        match = item,
                        onWatchMatch = onWatchMatch,
                        onToggleReminder = onToggleReminder
                    )
                }
            }
        }

        // Bottom padding item
        item(key = "bottom_pad") {
            // Added in every branch, so the last card never sits flush against the bottom edge.
            Spacer(modifier = Modifier.height(24.dp))
        }
    }
}

/**
 * Draws a dot and title on the left and a count badge on the right. isLive only changes the dot
 * colour. The count is shown as a plain integer, so 120 shows as "120".
 */
@Composable
private fun SectionHeadRow(title: String, count: Int, isLive: Boolean) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // An 8dp circle. Clipping before the background keeps the colour inside the circle.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isLive) StavoPrimary else MaterialTheme.colorScheme.outlineVariant)
            )
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge.copy(
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.8.sp
                )
            )
        }
        
        // Count badge
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // The badge width grows with the number of digits, because only padding surrounds the
            // text.
            Text(
                text = count.toString(),
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                style = MaterialTheme.typography.labelSmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Normal
                )
            )
        }
    }
}

/**
 * Fixed content with no parameters: a 64dp tile, a title and a hint. The hint points the user at
 * the category and status controls above.
 */
@Composable
private fun EmptyStateView() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp, vertical = 64.dp)
            .testTag("emptyState"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The empty content block means the Surface draws only its fill and 1dp outline, as a
        // square placeholder icon.
        Surface(
            modifier = Modifier.size(64.dp),
            shape = RoundedCornerShape(16.dp),
            color = MaterialTheme.colorScheme.surfaceVariant,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
        }
        Spacer(modifier = Modifier.height(14.dp))
        Text(
            text = "No Matches Found",
            style = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium
            )
        )
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = "Try selecting a different category or status filter",
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
                fontWeight = FontWeight.Normal
            )
        )
    }
}

/**
 * Pulsing placeholder list shown while matches are loading.
 */
@Composable
private fun SkeletonList() {
    // One infinite transition drives every placeholder so they pulse together. Alpha goes from
    // 0.45 to 0.95 in 850 ms, then reverses, for a 1700 ms cycle.
    val infiniteTransition = rememberInfiniteTransition(label = "eventsSkeletonPulse")
    val skeletonPulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.95f,
        animationSpec = infiniteRepeatable(
            animation = tween(850, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "eventsSkeletonPulseAlpha"
    )

    // The padding and 12dp spacing match the real LazyColumn, so the crossfade to content does not
    // shift the layout.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .testTag("skeletonWrap"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // A live section placeholder followed by a non-live section placeholder
        SectionHeadSkeletonRow(
            titleWidth = 72.dp,
            isLive = true,
            pulseAlpha = skeletonPulseAlpha
        )
        // Test tags number the cards 0 to 4 straight through both placeholder sections.
        MatchCardSkeleton(
            modifier = Modifier.testTag("match_skeleton_0"),
            isLive = true,
            pulseAlpha = skeletonPulseAlpha
        )
        MatchCardSkeleton(
            modifier = Modifier.testTag("match_skeleton_1"),
            isLive = true,
            pulseAlpha = skeletonPulseAlpha
        )

        // The wider title bar mirrors the longer upcoming headers that follow the live section.
        SectionHeadSkeletonRow(
            titleWidth = 140.dp,
            isLive = false,
            pulseAlpha = skeletonPulseAlpha
        )
        MatchCardSkeleton(
            modifier = Modifier.testTag("match_skeleton_2"),
            isLive = false,
            pulseAlpha = skeletonPulseAlpha
        )
        MatchCardSkeleton(
            modifier = Modifier.testTag("match_skeleton_3"),
            isLive = false,
            pulseAlpha = skeletonPulseAlpha
        )
        MatchCardSkeleton(
            modifier = Modifier.testTag("match_skeleton_4"),
            isLive = false,
            pulseAlpha = skeletonPulseAlpha
        )
        // Matches the real list's bottom_pad spacer.
        Spacer(modifier = Modifier.height(24.dp))
    }
}

/**
 * Mirrors SectionHeadRow's padding and arrangement, with grey bars in place of text. pulseAlpha
 * comes from SkeletonList's shared transition.
 */
@Composable
private fun SectionHeadSkeletonRow(titleWidth: Dp, isLive: Boolean, pulseAlpha: Float) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Only the live dot pulses, at the full alpha range. The non-live dot stays at the
            // theme's outlineVariant colour.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(if (isLive) StavoPrimary.copy(alpha = pulseAlpha) else MaterialTheme.colorScheme.outlineVariant)
            )
            // Half the pulse alpha gives 0.225 to 0.475, so the bar stays fainter than the live
            // dot.
            Box(
                modifier = Modifier
                    .width(titleWidth)
                    .height(11.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = pulseAlpha * 0.5f))
            )
        }
        Surface(
            shape = RoundedCornerShape(999.dp),
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            // The 12 by 6dp bar plus 10dp and 6dp padding fills a 32 by 18dp area inside the
            // outlined badge.
            Box(
                modifier = Modifier
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .size(width = 12.dp, height = 6.dp)
                    .clip(RoundedCornerShape(3.dp))
                    .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = pulseAlpha * 0.5f))
            )
        }
    }
}
