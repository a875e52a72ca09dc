/*
 * Holds one immutable snapshot of the screen state for three areas: sports matches, VOD movies and
 * Xtream series. The defaults describe the first frame: the splash is active, matches are loading
 * and the sports tab is selected. Being a data class, a changed state can be made with copy(), and
 * two states compare equal field by field. The derived update flag and the default category key
 * live beside the fields.
 */
package com.example.viewmodel

import com.example.data.AnnouncementInfo
import com.example.data.AppConfigEvaluation
import com.example.data.AppTab
import com.example.data.AppUpdateInfo
import com.example.data.MatchItem
import com.example.data.MatchStatusFilter
import com.example.data.SportCategory
import com.example.data.XtreamSeriesCategory
import com.example.data.XtreamSeriesDetail
import com.example.data.XtreamSeriesItem
import com.example.data.XtreamVodCategory
import com.example.data.XtreamVodDetail
import com.example.data.XtreamVodItem
import com.example.ui.theme.StavoThemeMode

/**
 * Each area keeps a full list next to a filtered list, and nothing in this class keeps the two in
 * step. Note the non-obvious defaults: isLoading and isPlaying start true, selectedServerIndex
 * starts at 0 and selectedSeasonNumber at 1.
 */
data class StavoUiState(
    val isSplashActive: Boolean = true,
    val isSplashFading: Boolean = false,
    val isAppShellReady: Boolean = false,
    val isNetworkAvailable: Boolean = true,
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val allMatches: List<MatchItem> = emptyList(),
    val filteredMatches: List<MatchItem> = emptyList(),
    val categories: List<SportCategory> = emptyList(),
    val selectedCategoryKey: String = ALL_SPORTS_KEY,
    val selectedStatusFilter: MatchStatusFilter = MatchStatusFilter.ALL,
    val statusCounts: Map<MatchStatusFilter, Int> = emptyMap(),

    // UI States
    val isSearchOpen: Boolean = false,
    val searchQuery: String = "",
    val themeMode: StavoThemeMode = StavoThemeMode.DARK,
    val activeWatchingMatch: MatchItem? = null,
    val selectedServerIndex: Int = 0,
    val isPlaying: Boolean = true,
    val appUpdateInfo: AppUpdateInfo? = null,
    val showUpdateSheet: Boolean = false,
    val announcementInfo: AnnouncementInfo? = null,
    val showAnnouncementDialog: Boolean = false,
    val appConfigEvaluation: AppConfigEvaluation? = null,
    val showAppConfigDialog: Boolean = false,
    val snackbarMessage: String? = null,
    val pendingDeepLinkMatchId: String? = null,

    // --- VOD Module States ---
    val selectedTab: AppTab = AppTab.SPORTS,
    val vodCategories: List<XtreamVodCategory> = emptyList(),
    val selectedVodCategoryId: String? = null, // null: no category selected
    val vodMovies: List<XtreamVodItem> = emptyList(),
    val filteredVodMovies: List<XtreamVodItem> = emptyList(),
    val isVodLoading: Boolean = false,
    val vodErrorMessage: String? = null,
    val isVodSearchOpen: Boolean = false,
    val vodSearchQuery: String = "",
    val selectedMovieDetail: XtreamVodItem? = null,
    val selectedMovieInfo: XtreamVodDetail? = null,
    val isMovieInfoLoading: Boolean = false,

    // --- Xtream Series (Episodes/Seasons) States ---
    val seriesCategories: List<XtreamSeriesCategory> = emptyList(),
    val selectedSeriesCategoryId: String? = null, // null: no category selected
    val seriesList: List<XtreamSeriesItem> = emptyList(),
    val filteredSeriesList: List<XtreamSeriesItem> = emptyList(),
    val isSeriesLoading: Boolean = false,
    val seriesErrorMessage: String? = null,
    val isSeriesSearchOpen: Boolean = false,
    val seriesSearchQuery: String = "",
    val selectedSeriesDetail: XtreamSeriesDetail? = null,
    val isSeriesDetailLoading: Boolean = false,
    val seriesDetailError: String? = null,
    val selectedSeasonNumber: Int = 1
) {
    // This is computed on each read from two fields and is not a constructor property, so it stays
    // out of equals and copy. The safe calls give Boolean?, so == true turns null into false. For
    // example, appUpdateInfo null with isOptionalUpdate true gives true, and both sources null
    // gives false.
    val hasActiveUpdate: Boolean
        get() = appUpdateInfo != null ||
                appConfigEvaluation?.isForceUpdate == true ||
                appConfigEvaluation?.isOptionalUpdate == true

    companion object {
        /**
         * This is the default value of selectedCategoryKey, so a fresh state starts with this key
         * selected.
         */
        const val ALL_SPORTS_KEY = "all_sports"
    }
}
