/*
 * Holds all screen state in one StateFlow of StavoUiState and changes it only through copy-based
 * updates, so each public method is a small state transition that the UI observes. Startup runs a
 * network check, then fetches the match feed, legacy update info and app config in parallel, and
 * times the splash around those results. Sports matches are narrowed by category, search and
 * status in recomputeFilteredState, which runs again after each feed or filter change. The movie
 * and series tabs load lazily from the Xtream repository and use debounced, cancellable search
 * jobs. A chosen movie or episode is wrapped in a MatchItem, so the same player fields serve all
 * three tabs.
 */
package com.example.viewmodel

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.AppTab
import com.example.data.DeviceTracker
import com.example.data.FeedLoadResult
import com.example.data.MatchItem
import com.example.data.MatchStatusFilter
import com.example.data.SearchMatcher
import com.example.data.StavoPreferences
import com.example.data.StavoRepository
import com.example.data.StreamServer
import com.example.data.XtreamEpisode
import com.example.data.XtreamRepository
import com.example.data.XtreamResult
import com.example.data.XtreamSeriesCategory
import com.example.data.XtreamSeriesItem
import com.example.data.XtreamVodCategory
import com.example.data.XtreamVodItem
import com.example.data.AppConfigService
import com.example.notifications.StavoNotificationManager
import com.example.ui.theme.StavoThemeMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * As an AndroidViewModel, its coroutines in viewModelScope are cancelled when the ViewModel is
 * cleared. It passes the application context, not an activity one, to preferences, repositories
 * and notifications.
 */
class StavoViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    /**
     * Backs both the stored theme mode and the per-match reminder subscriptions that
     * toggleMatchReminder reads and writes.
     */
    private val preferences = StavoPreferences(appContext)
    internal val repository = StavoRepository(appContext)
    internal val appConfigService = AppConfigService(appContext)
    /**
     * Serves the movie and series tabs; catalogue calls return XtreamResult, and the loaders below
     * branch on Success and Error.
     */
    internal val xtreamRepository = XtreamRepository()

    /**
     * The initial state reads the persisted theme, so the first frame already uses it; every other
     * field starts from StavoUiState defaults, and only initializeApp and skipSplash change the
     * splash flags.
     */
    private val _uiState = MutableStateFlow(
        StavoUiState(
            themeMode = preferences.getThemeMode()
        )
    )
    /**
     * Read-only view for the UI; all writes go through _uiState.update, which reapplies its lambda
     * to the latest value instead of writing back an old snapshot.
     */
    val uiState: StateFlow<StavoUiState> = _uiState.asStateFlow()

    /**
     * Each search job is cancelled before a new keystroke starts another, so an older debounced
     * filter does not finish after a newer one.
     */
    private var vodSearchJob: Job? = null
    private var seriesSearchJob: Job? = null
    /**
     * Tracks the running series detail request, so opening another series or dismissing the sheet
     * can cancel it.
     */
    private var seriesDetailJob: Job? = null

    /**
     * Runs once per instance: the notification channel exists before any reminder can be
     * scheduled, and loading starts at once so the splash has data to wait for.
     */
    init {
        // Create notification channel
        StavoNotificationManager.ensureChannel(appContext)
        DeviceTracker.trackStartup(appContext)
        initializeApp()
    }

    /**
     * Can be called again after construction; each call launches a fresh coroutine that repeats
     * the whole startup sequence, including another startup track call.
     */
    fun initializeApp() {
        DeviceTracker.trackStartup(appContext)
        viewModelScope.launch {
            // startedAt anchors all three minimum splash durations below, so time spent on the
            // network check and the fetches counts toward them.
            val startedAt = System.currentTimeMillis()
            val online = checkNetworkConnected(appContext)

            if (!online) {
                val offlineShownAt = System.currentTimeMillis()
                // Keeps the offline splash up for at least 1500 ms in total; e.g. if the network
                // check took 200 ms, the coroutine waits another 1300 ms before hiding the splash.
                val minOfflineSplashDuration = 1500L
                val offlineElapsed = offlineShownAt - startedAt
                if (offlineElapsed < minOfflineSplashDuration) {
                    delay(minOfflineSplashDuration - offlineElapsed)
                }
                // Offline leaves the app shell not ready and skips every fetch; isNetworkAvailable
                // = false is what the UI has to react to, and nothing here retries on its own.
                _uiState.update {
                    it.copy(
                        isSplashActive = false,
                        isSplashFading = false,
                        isAppShellReady = false,
                        isNetworkAvailable = false,
                        isLoading = false
                    )
                }
                return@launch
            }

            // errorMessage is cleared before fetching, so an earlier failure does not stay on
            // screen during a repeat run.
            _uiState.update {
                it.copy(
                    isNetworkAvailable = true,
                    isLoading = true,
                    errorMessage = null
                )
            }

            // The three requests run concurrently as children of this coroutine. Awaiting them in
            // sequence still takes only about as long as the slowest one, and all three results
            // are needed before any state is shown.
            val feedDeferred = async { repository.fetchMatchesFeed() }
            val updatesDeferred = async { appConfigService.fetchLegacyUpdates() }
            val configDeferred = async { appConfigService.fetchAppConfig() }

            val feedResult = feedDeferred.await()
            val updatesResult = updatesDeferred.await()
            val configEvaluation = configDeferred.await()

            // A failed feed ends startup in an error state, but update, announcement and config
            // data are still published, so those dialogs can appear without the feed.
            if (feedResult is FeedLoadResult.Error) {
                // The 2200 ms minimum applies only while the splash is still showing; if
                // skipSplash already ran, the error shows at once. E.g. a failure after 800 ms
                // waits 1400 ms more.
                val minSplashDuration = 2200L
                val errorElapsed = System.currentTimeMillis() - startedAt
                val remainingErrorDelay = minSplashDuration - errorElapsed
                if (remainingErrorDelay > 0L && _uiState.value.isSplashActive) {
                    delay(remainingErrorDelay)
                }
                // Checked again after the failure, so the UI can tell a lost connection from a
                // failed request.
                val errorIsOnline = checkNetworkConnected(appContext)

                // Unlike the success path, this path opens the config dialog only for a forced
                // update, never opens the update sheet, and keeps isAppShellReady false.
                _uiState.update {
                    it.copy(
                        isSplashActive = false,
                        isSplashFading = false,
                        isAppShellReady = false,
                        isNetworkAvailable = errorIsOnline,
                        isLoading = false,
                        isRefreshing = false,
                        errorMessage = feedResult.message,
                        appUpdateInfo = updatesResult.appUpdate,
                        announcementInfo = updatesResult.announcement,
                        showAnnouncementDialog = updatesResult.announcement != null,
                        appConfigEvaluation = configEvaluation,
                        showAppConfigDialog = configEvaluation?.isForceUpdate == true
                    )
                }
                return@launch
            }

            // The cast holds because the Error branch above always returns; feedResult is a val,
            // so the next line also sees it as Success.
            val matches = (feedResult as FeedLoadResult.Success).payload.matches
            val categories = feedResult.payload.categories
            val updateInfo = updatesResult.appUpdate
            // Only a forced legacy update opens the update sheet at launch; a normal one waits for
            // openUpdatePrompt.
            val shouldShowUpdatePromptAtLaunch = updateInfo?.forceUpdate == true
            val announcementInfo = updatesResult.announcement
            val shouldShowAnnouncementAtLaunch = updatesResult.announcement != null
            // An announcement takes priority over an enabled config notice: the notice opens at
            // launch only when there is no announcement, while a forced update opens it
            // regardless. E.g. an enabled notice plus an announcement gives false; a forced update
            // plus an announcement gives true.
            val shouldShowAppConfigAtLaunch = configEvaluation?.isForceUpdate == true ||
                (configEvaluation?.notice?.enabled == true && updatesResult.announcement == null)

            // The shell is marked ready here, before the splash timing below finishes. The
            // filtered list is built first, and a deep link received during loading is applied on
            // top of it, because applyPendingDeepLinkIfReady needs allMatches filled.
            _uiState.update {
                it.copy(
                    isAppShellReady = true,
                    isNetworkAvailable = true,
                    isLoading = false,
                    isRefreshing = false,
                    errorMessage = null,
                    allMatches = matches,
                    categories = categories,
                    appUpdateInfo = updateInfo,
                    showUpdateSheet = shouldShowUpdatePromptAtLaunch,
                    announcementInfo = announcementInfo,
                    showAnnouncementDialog = shouldShowAnnouncementAtLaunch,
                    appConfigEvaluation = configEvaluation,
                    showAppConfigDialog = shouldShowAppConfigAtLaunch
                ).let(::recomputeFilteredState).let(::applyPendingDeepLinkIfReady)
            }

            // Successful loads keep the splash up for at least 2700 ms; e.g. data after 1200 ms
            // means a further 1500 ms wait, and data after 3000 ms means no wait.
            val minSplashDuration = 2700L

            val elapsed = System.currentTimeMillis() - startedAt
            val remainingDelay = minSplashDuration - elapsed

            // No wait if skipSplash has already started the fade or the splash is hidden.
            if (remainingDelay > 0L && _uiState.value.isSplashActive && !_uiState.value.isSplashFading) {
                delay(remainingDelay)
            }

            // Checked again after the delay because skipSplash can run during it. Hiding the
            // splash and setting the fade flag in one update lets the UI play the exit, and the
            // fade flag is cleared 900 ms later.
            if (_uiState.value.isSplashActive && !_uiState.value.isSplashFading) {
                _uiState.update { it.copy(isSplashActive = false, isSplashFading = true, isAppShellReady = true) }
                delay(900) // wait for the exit/fade transition to finish playing
                _uiState.update {
                    it.copy(
                        isSplashActive = false,
                        isSplashFading = false
                    )
                }
            } else if (!_uiState.value.isSplashFading) {
                // Reached when the splash is already hidden and no fade is running; this only
                // settles the final flags. If a fade from skipSplash is still running, neither
                // branch runs and skipSplash finishes it.
                _uiState.update {
                    it.copy(
                        isSplashActive = false,
                        isSplashFading = false,
                        isAppShellReady = true
                    )
                }
            }
        }
    }

    /**
     * Acts only while the splash is visible and not fading. It sets the same flags that
     * initializeApp checks, so a skip during loading makes initializeApp skip its own wait and
     * fade.
     */
    fun skipSplash() {
        if (_uiState.value.isSplashActive && !_uiState.value.isSplashFading) {
            viewModelScope.launch {
                _uiState.update { it.copy(isSplashActive = false, isSplashFading = true, isAppShellReady = true) }
                delay(900)
                _uiState.update { it.copy(isSplashActive = false, isSplashFading = false) }
            }
        }
    }

    /**
     * With showRefreshingIndicator false and no matches loaded, the full loading state is used
     * instead of the pull indicator; with matches present and the flag false, neither indicator
     * shows. Offline returns early and keeps the existing list and errorMessage.
     */
    fun refreshFeed(showRefreshingIndicator: Boolean = true) {
        viewModelScope.launch {
            val refreshOnline = checkNetworkConnected(appContext)
            if (!refreshOnline) {
                _uiState.update {
                    it.copy(
                        isNetworkAvailable = false,
                        isLoading = false,
                        isRefreshing = false
                    )
                }
                return@launch
            }

            _uiState.update {
                it.copy(
                    isNetworkAvailable = true,
                    isLoading = !showRefreshingIndicator && it.allMatches.isEmpty(),
                    isRefreshing = showRefreshingIndicator,
                    errorMessage = null
                )
            }

            // Only the feed is fetched again; update, announcement and config data from startup
            // stay as they are.
            val feedResult = repository.fetchMatchesFeed()
            when (feedResult) {
                is FeedLoadResult.Success -> {
                    val matches = feedResult.payload.matches
                    val categories = feedResult.payload.categories
                    // A playing match is replaced by its fresh copy with the same id, so it picks
                    // up new data; if it has left the feed, the old object keeps playing.
                    _uiState.update { current ->
                        current.copy(
                            isNetworkAvailable = true,
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = null,
                            allMatches = matches,
                            categories = categories,
                            activeWatchingMatch = current.activeWatchingMatch?.let { active ->
                                matches.firstOrNull { it.id == active.id } ?: active
                            }
                        ).let(::recomputeFilteredState).let(::applyPendingDeepLinkIfReady)
                    }
                }
                is FeedLoadResult.Error -> {
                    // errorMessage is set in both cases; the snackbar gets the message too only
                    // when matches are already on screen.
                    val currentOnlineStatus = checkNetworkConnected(appContext)
                    _uiState.update {
                        it.copy(
                            isNetworkAvailable = currentOnlineStatus,
                            isLoading = false,
                            isRefreshing = false,
                            errorMessage = feedResult.message,
                            snackbarMessage = if (it.allMatches.isNotEmpty()) feedResult.message else null
                        )
                    }
                }
            }
        }
    }

    /**
     * Keys are compared with StavoRepository.normalizeCategoryKey of each match category, so
     * callers pass a normalised key or ALL_SPORTS_KEY.
     */
    fun selectCategory(categoryKey: String) {
        _uiState.update { state ->
            state.copy(selectedCategoryKey = categoryKey).let(::recomputeFilteredState)
        }
    }

    /**
     * Only the visible list changes; statusCounts are taken before the status filter, so the chip
     * counts stay the same when switching.
     */
    fun selectStatusFilter(filter: MatchStatusFilter) {
        _uiState.update { state ->
            state.copy(selectedStatusFilter = filter).let(::recomputeFilteredState)
        }
    }

    /**
     * Passing null flips the current state, while true or false sets it directly.
     */
    fun toggleSearch(open: Boolean? = null) {
        _uiState.update { state ->
            val shouldOpen = open ?: !state.isSearchOpen
            state.copy(
                isSearchOpen = shouldOpen,
                // Closing the search clears the query so it never carries
                // over to the next time the search is opened.
                searchQuery = if (shouldOpen) state.searchQuery else ""
            ).let(::recomputeFilteredState)
        }
    }

    /**
     * Each keystroke recomputes synchronously with no debounce, unlike the movie and series
     * searches.
     */
    fun updateSearchQuery(query: String) {
        _uiState.update { it.copy(searchQuery = query).let(::recomputeFilteredState) }
    }

    /**
     * The two modes alternate, and the choice is written to preferences at once, so the next
     * launch starts with it.
     */
    fun cycleThemeMode() {
        _uiState.update { state ->
            val nextMode = when (state.themeMode) {
                StavoThemeMode.DARK -> StavoThemeMode.LIGHT
                StavoThemeMode.LIGHT -> StavoThemeMode.DARK
            }
            preferences.setThemeMode(nextMode)
            val message = when (nextMode) {
                StavoThemeMode.DARK -> "Dark theme active"
                StavoThemeMode.LIGHT -> "Light theme active"
            }
            state.copy(themeMode = nextMode, snackbarMessage = message)
        }
    }

    fun toggleMatchReminder(match: MatchItem) {
        // The new subscription is the inverse of the stored preference, not of match.isNotificationSubscribed.
        // The set returned by setMatchSubscribed then decides the flag shown on the match.
        val isCurrentlySubscribed = preferences.isMatchSubscribed(match.id)
        val isNowSubscribed = !isCurrentlySubscribed
        val updatedSet = preferences.setMatchSubscribed(match.id, isNowSubscribed)
        
        // Scheduling follows the new stored value, so the scheduled reminder matches the stored
        // subscription even when the passed item was stale.
        if (isNowSubscribed) {
            StavoNotificationManager.scheduleMatchReminder(appContext, match)
        } else {
            StavoNotificationManager.cancelMatchReminder(appContext, match.id)
        }
        
        val message = if (isNowSubscribed) {
            "Reminder set! You will be notified when this match starts."
        } else {
            "Reminder removed"
        }
        
        // Only the match with the same id is changed, with its flag read back from the returned
        // set; the filtered lists are rebuilt so the visible list shows it too.
        _uiState.update { state ->
            val updatedMatches = state.allMatches.map { 
                if (it.id == match.id) it.copy(
                    isNotificationSubscribed = updatedSet.contains(it.id)
                ) else it 
            }
            state.copy(
                allMatches = updatedMatches,
                snackbarMessage = message
            ).let(::recomputeFilteredState)
        }
    }

    fun openMatchPlayer(match: MatchItem, preferredServerIndex: Int = 0) {
        // Playback is blocked only when the match has no playable streams and
        // is not live; upcoming matches get a kickoff hint instead.
        if (!match.hasPlayableStreams && !match.isLive) {
            val message = if (match.isUpcoming) {
                "Stream will be available at kickoff (${match.formattedTimeLabel})"
            } else {
                "No live streams available for this match."
            }
            _uiState.update { it.copy(snackbarMessage = message) }
            return
        }
        // Negative server indexes are raised to 0; the deep-link path sets the same three fields.
        _uiState.update {
            it.copy(
                activeWatchingMatch = match,
                selectedServerIndex = preferredServerIndex.coerceAtLeast(0),
                isPlaying = true
            )
        }
    }

    /**
     * The index is clamped to the active match's servers; e.g. with 3 servers, 5 becomes 2 and -1
     * becomes 0. With no active match or an empty server list, 0 is the only allowed index.
     */
    fun selectPlayerServer(serverIndex: Int) {
        _uiState.update { state ->
            val maxIndex = (state.activeWatchingMatch?.servers?.lastIndex ?: 0).coerceAtLeast(0)
            state.copy(
                selectedServerIndex = serverIndex.coerceIn(0, maxIndex),
                isPlaying = true
            )
        }
    }

    /**
     * Mirrors the player's play or pause state into the UI state; it does not change which item is
     * active.
     */
    fun setPlayerPlayingState(playing: Boolean) {
        _uiState.update { state ->
            state.copy(isPlaying = playing)
        }
    }

    /**
     * Clears the active item and resets the server index, so the next item opens on its first
     * server; movie and episode items close the same way.
     */
    fun closePlayer() {
        _uiState.update { state ->
            state.copy(
                activeWatchingMatch = null,
                selectedServerIndex = 0,
                isPlaying = false
            )
        }
    }

    /**
     * Null or blank ids are ignored. The id is stored first and applied at once if the feed is
     * loaded; otherwise it waits until initializeApp or refreshFeed fills allMatches.
     */
    fun handleDeepLinkMatchId(matchId: String?) {
        if (matchId.isNullOrBlank()) return
        _uiState.update { state ->
            applyPendingDeepLinkIfReady(
                state.copy(pendingDeepLinkMatchId = matchId)
            )
        }
    }

    /**
     * Stays pending while no matches are loaded. An id missing from the feed is dropped without a
     * message; a found match either opens at server 0 or, when it cannot play yet, shows its team
     * names in the snackbar. In every case the pending id is used only once.
     */
    private fun applyPendingDeepLinkIfReady(state: StavoUiState): StavoUiState {
        val pendingId = state.pendingDeepLinkMatchId ?: return state
        if (state.allMatches.isEmpty()) return state

        val targetMatch = state.allMatches.firstOrNull { it.id == pendingId }
        if (targetMatch == null) {
            return state.copy(pendingDeepLinkMatchId = null)
        }

        // Same playability rule as openMatchPlayer: playable streams or live status.
        val updatedState = if (targetMatch.hasPlayableStreams || targetMatch.isLive) {
            state.copy(
                activeWatchingMatch = targetMatch,
                selectedServerIndex = 0,
                isPlaying = true,
                pendingDeepLinkMatchId = null
            )
        } else {
            state.copy(
                pendingDeepLinkMatchId = null,
                snackbarMessage = "${targetMatch.team1Name} vs ${targetMatch.team2Name}"
            )
        }
        return updatedState
    }

    /**
     * Reopens the update sheet after a dismissal, whether or not the update is forced.
     */
    fun openUpdatePrompt() {
        _uiState.update { it.copy(showUpdateSheet = true) }
    }

    /**
     * A forced update from either the legacy info or the app config keeps the sheet open by
     * returning the state unchanged.
     */
    fun dismissUpdateSheet() {
        _uiState.update { state ->
            val isForceUpdate = state.appUpdateInfo?.forceUpdate == true ||
                state.appConfigEvaluation?.isForceUpdate == true
            if (isForceUpdate) {
                state
            } else {
                state.copy(showUpdateSheet = false)
            }
        }
    }

    /**
     * Only a cancelable value of false keeps the dialog open; without announcement info it closes.
     */
    fun dismissAnnouncementDialog() {
        _uiState.update { state ->
            val notCancelable = state.announcementInfo?.cancelable == false
            if (notCancelable) {
                state
            } else {
                state.copy(showAnnouncementDialog = false)
            }
        }
    }

    /**
     * Only the app config's own force flag keeps this dialog; the legacy forceUpdate has no effect
     * here.
     */
    fun dismissAppConfigDialog() {
        _uiState.update { state ->
            val isForceUpdate = state.appConfigEvaluation?.isForceUpdate == true
            if (isForceUpdate) {
                state
            } else {
                state.copy(showAppConfigDialog = false)
            }
        }
    }

    /**
     * Clearing the one-shot message matters because StateFlow skips equal values, so the same text
     * set twice in a row would otherwise not be emitted again.
     */
    fun clearSnackbar() {
        _uiState.update { it.copy(snackbarMessage = null) }
    }

    /**
     * Tab contents load on first visit, only while the list is empty and not already loading, so
     * switching back and forth does not refetch. A failed load leaves the list empty, so the next
     * visit tries again.
     */
    fun selectTab(tab: AppTab) {
        _uiState.update { it.copy(selectedTab = tab) }
        when (tab) {
            AppTab.SPORTS -> { /* already loaded */ }
            AppTab.MOVIES -> {
                if (_uiState.value.vodMovies.isEmpty() && !_uiState.value.isVodLoading) {
                    loadVodContent()
                }
            }
            AppTab.SERIES -> {
                if (_uiState.value.seriesList.isEmpty() && !_uiState.value.isSeriesLoading) {
                    loadSeriesContent()
                }
            }
        }
    }

    // Categories and streams are fetched in parallel; filtering of the loaded
    // list runs on Dispatchers.Default.
    fun loadVodContent(forceRefresh: Boolean = false) {
        // Clears any old error before loading and reads the selected category once, so the fetched
        // streams match the category chosen when loading began.
        viewModelScope.launch {
            _uiState.update { it.copy(isVodLoading = true, vodErrorMessage = null) }
            val selectedCategoryId = _uiState.value.selectedVodCategoryId

            val categoriesDeferred = async { xtreamRepository.getVodCategories(forceRefresh) }
            val streamsDeferred = async { xtreamRepository.getVodStreams(selectedCategoryId, forceRefresh) }

            val categoriesResult = categoriesDeferred.await()
            val streamsResult = streamsDeferred.await()
            // Categories fall back to the ones already held when the call fails or returns an
            // empty list, so a failed or empty reply does not wipe the category bar.
            val categories = if (categoriesResult is XtreamResult.Success) {
                categoriesResult.data.ifEmpty { _uiState.value.vodCategories }
            } else {
                _uiState.value.vodCategories
            }

            when (streamsResult) {
                is XtreamResult.Success -> {
                    // The current query is applied to the new list, so an open search stays
                    // filtered after a reload; vodMovies always holds the unfiltered list.
                    val query = _uiState.value.vodSearchQuery
                    val filteredMovies = if (query.isBlank()) {
                        streamsResult.data
                    } else {
                        withContext(Dispatchers.Default) {
                            filterVodMovies(streamsResult.data, query, categories)
                        }
                    }
                    _uiState.update {
                        it.copy(
                            vodCategories = categories,
                            vodMovies = streamsResult.data,
                            filteredVodMovies = filteredMovies,
                            isVodLoading = false,
                            vodErrorMessage = null
                        )
                    }
                }
                is XtreamResult.Error -> {
                    // On failure the loaded movies are kept. The full-screen error is used only
                    // when nothing is loaded; otherwise the message goes to the snackbar.
                    _uiState.update {
                        it.copy(
                            vodCategories = categories,
                            isVodLoading = false,
                            vodErrorMessage = if (it.vodMovies.isEmpty()) streamsResult.message else null,
                            snackbarMessage = if (it.vodMovies.isNotEmpty()) streamsResult.message else null
                        )
                    }
                }
            }
        }
    }

    /**
     * Loading state is set before the request, so the UI reacts on tap. Unlike loadVodContent,
     * only streams are fetched, and filtering uses the categories already in state.
     */
    fun selectVodCategory(categoryId: String?) {
        _uiState.update { it.copy(selectedVodCategoryId = categoryId, isVodLoading = true, vodErrorMessage = null) }
        viewModelScope.launch {
            when (val result = xtreamRepository.getVodStreams(categoryId)) {
                is XtreamResult.Success -> {
                    val currentState = _uiState.value
                    val query = currentState.vodSearchQuery
                    val filteredMovies = if (query.isBlank()) {
                        result.data
                    } else {
                        withContext(Dispatchers.Default) {
                            filterVodMovies(result.data, currentState.vodSearchQuery, currentState.vodCategories)
                        }
                    }
                    _uiState.update {
                        it.copy(
                            vodMovies = result.data,
                            filteredVodMovies = filteredMovies,
                            isVodLoading = false,
                            vodErrorMessage = null
                        )
                    }
                }
                is XtreamResult.Error -> _uiState.update { it.copy(vodErrorMessage = result.message, isVodLoading = false) }
            }
        }
    }

    /**
     * Closing clears the query and restores the full list; opening with a query already typed
     * keeps its filtered results, while opening with none shows everything. Any pending debounced
     * filter is cancelled first, so it cannot overwrite this.
     */
    fun toggleVodSearch(open: Boolean? = null) {
        vodSearchJob?.cancel()
        _uiState.update {
            val shouldOpen = open ?: !it.isVodSearchOpen
            it.copy(
                isVodSearchOpen = shouldOpen,
                vodSearchQuery = if (shouldOpen) it.vodSearchQuery else "",
                filteredVodMovies = if (shouldOpen && it.vodSearchQuery.isNotBlank()) {
                    it.filteredVodMovies
                } else {
                    it.vodMovies
                }
            )
        }
    }

    /**
     * A blank query resets the list at once without a job. Otherwise the query is stored right
     * away, so the text field updates, and filtering runs 140 ms later on Dispatchers.Default.
     */
    fun updateVodSearchQuery(query: String) {
        vodSearchJob?.cancel()
        if (query.isBlank()) {
            _uiState.update { state ->
                state.copy(vodSearchQuery = query, filteredVodMovies = state.vodMovies)
            }
            return
        }

        _uiState.update { it.copy(vodSearchQuery = query) }
        vodSearchJob = viewModelScope.launch(Dispatchers.Default) {
            // Debounce: a new keystroke within 140 ms cancels this job while it waits here.
            delay(140)
            val snapshot = _uiState.value
            // Second guard, for a query that changed after the delay ended but before this job was
            // cancelled.
            if (snapshot.vodSearchQuery != query) return@launch
            val filtered = filterVodMovies(snapshot.vodMovies, query, snapshot.vodCategories)
            // Checked again inside update because filtering takes time and a newer query may have
            // arrived meanwhile; a stale result is dropped.
            _uiState.update { state ->
                if (state.vodSearchQuery == query) {
                    state.copy(filteredVodMovies = filtered)
                } else {
                    state
                }
            }
        }
    }

    /**
     * Reads nothing from ui state, only its arguments, which lets the debounced job run it on
     * Dispatchers.Default against a snapshot.
     */
    internal fun filterVodMovies(
        movies: List<XtreamVodItem>,
        query: String,
        categories: List<XtreamVodCategory> = emptyList()
    ): List<XtreamVodItem> {
        // Matches on the title, with the category name and container
        // extension as secondary text.
        val categoriesById = categories.associate { it.categoryId to it.categoryName }

        // associate keeps the last name when two categories share an id; a movie with an unknown
        // category id gets no category text, because listOfNotNull drops the null.
        return SearchMatcher.filterAndRank(
            items = movies,
            query = query,
            primarySelector = { it.name },
            secondarySelector = { movie -> listOfNotNull(categoriesById[movie.categoryId], movie.containerExtension) }
        )
    }

    /**
     * null closes the detail view and drops any info shown.
     */
    fun selectMovieDetail(movie: XtreamVodItem?) {
        if (movie == null) {
            _uiState.update { it.copy(selectedMovieDetail = null, selectedMovieInfo = null, isMovieInfoLoading = false) }
            return
        }
        // Old info is cleared at once, so the previous movie's details do not show under the new
        // one while loading.
        _uiState.update { it.copy(selectedMovieDetail = movie, selectedMovieInfo = null, isMovieInfoLoading = true) }
        viewModelScope.launch {
            val info = xtreamRepository.getVodInfo(movie.streamId)
            // The answer is applied only if the same movie is still selected; if the user closed
            // it or picked another, the answer is discarded.
            _uiState.update {
                if (it.selectedMovieDetail?.streamId == movie.streamId) it.copy(selectedMovieInfo = info, isMovieInfoLoading = false)
                else it
            }
        }
    }

    fun playVodMovie(movie: XtreamVodItem) {
        val info = _uiState.value.selectedMovieInfo
        // The container extension comes from the info payload or the stream
        // item; mp4 is the fallback when neither provides one.
        val ext = info?.containerExtension ?: movie.containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        // The Elvis chain falls back only on null, so a blank extension in the info payload is
        // kept as is, while a blank one on the item falls through to mp4. E.g. info null and item
        // "" give mp4.
        val finalMovie = movie.copy(containerExtension = ext)

        val streamUrl = finalMovie.getStreamUrl()
        // Arguments are positional. The id is prefixed, e.g. stream 42 gives movie_42, and the
        // rating text falls back to Movie VOD when null or blank. The single StreamServer carries
        // the URL and an upper-cased label such as VOD Direct Stream (MKV).
        val matchItem = MatchItem(
            "movie_${finalMovie.streamId}",
            "Movie",
            null,
            null,
            finalMovie.name,
            finalMovie.name,
            finalMovie.streamIcon,
            finalMovie.rating?.takeIf { it.isNotBlank() }?.let { "Rating: $it" } ?: "Movie VOD",
            null,
            "VOD",
            "Available",
            "movie",
            "Xtream",
            1,
            "",
            "",
            "",
            false,
            false,
            "VOD • ${ext.uppercase()}",
            listOf(StreamServer("VOD Direct Stream (${ext.uppercase()})", streamUrl)),
            emptyList(),
            null,
            false,
            0L
        )
        // Starting playback also clears the movie detail selection and its info.
        _uiState.update {
            it.copy(
                activeWatchingMatch = matchItem,
                selectedServerIndex = 0,
                isPlaying = true,
                selectedMovieDetail = null,
                selectedMovieInfo = null,
                isMovieInfoLoading = false
            )
        }
    }

    // ─── Series ───────────────────────────────────────────────────────────────

    // Mirrors loadVodContent(): series loading uses its own loading/error state,
    // and filtering the loaded list happens off the main thread.
    fun loadSeriesContent(forceRefresh: Boolean = false) {
        // As with movies, the old error is cleared and the selected series category is read once
        // when the load starts.
        viewModelScope.launch {
            _uiState.update { it.copy(isSeriesLoading = true, seriesErrorMessage = null) }
            val selectedCategoryId = _uiState.value.selectedSeriesCategoryId

            val categoriesDeferred = async { xtreamRepository.getSeriesCategories(forceRefresh) }
            val seriesDeferred = async { xtreamRepository.getSeries(selectedCategoryId, forceRefresh) }

            val categoriesResult = categoriesDeferred.await()
            val seriesResult = seriesDeferred.await()
            // Categories keep their previous value on a failed or empty response.
            val categories = if (categoriesResult is XtreamResult.Success) {
                categoriesResult.data.ifEmpty { _uiState.value.seriesCategories }
            } else {
                _uiState.value.seriesCategories
            }

            when (seriesResult) {
                is XtreamResult.Success -> {
                    val query = _uiState.value.seriesSearchQuery
                    val filteredSeries = if (query.isBlank()) {
                        seriesResult.data
                    } else {
                        withContext(Dispatchers.Default) {
                            filterSeries(seriesResult.data, query, categories)
                        }
                    }
                    _uiState.update {
                        it.copy(
                            seriesCategories = categories,
                            seriesList = seriesResult.data,
                            filteredSeriesList = filteredSeries,
                            isSeriesLoading = false,
                            seriesErrorMessage = null
                        )
                    }
                }
                is XtreamResult.Error -> {
                    // Loaded series are kept on failure; the message goes to the error view only
                    // when the list is empty, otherwise to the snackbar.
                    _uiState.update {
                        it.copy(
                            seriesCategories = categories,
                            isSeriesLoading = false,
                            seriesErrorMessage = if (it.seriesList.isEmpty()) seriesResult.message else null,
                            snackbarMessage = if (it.seriesList.isNotEmpty()) seriesResult.message else null
                        )
                    }
                }
            }
        }
    }

    /**
     * Fetches only the series list for the new category; filtering uses the search query and
     * categories in state when the answer arrives.
     */
    fun selectSeriesCategory(categoryId: String?) {
        _uiState.update { it.copy(selectedSeriesCategoryId = categoryId, isSeriesLoading = true, seriesErrorMessage = null) }
        viewModelScope.launch {
            when (val result = xtreamRepository.getSeries(categoryId)) {
                is XtreamResult.Success -> {
                    val currentState = _uiState.value
                    val query = currentState.seriesSearchQuery
                    val filteredSeries = if (query.isBlank()) {
                        result.data
                    } else {
                        withContext(Dispatchers.Default) {
                            filterSeries(result.data, currentState.seriesSearchQuery, currentState.seriesCategories)
                        }
                    }
                    _uiState.update {
                        it.copy(
                            seriesList = result.data,
                            filteredSeriesList = filteredSeries,
                            isSeriesLoading = false,
                            seriesErrorMessage = null
                        )
                    }
                }
                is XtreamResult.Error -> _uiState.update { it.copy(seriesErrorMessage = result.message, isSeriesLoading = false) }
            }
        }
    }

    /**
     * Same rules as toggleVodSearch, applied to the series list and its search job.
     */
    fun toggleSeriesSearch(open: Boolean? = null) {
        seriesSearchJob?.cancel()
        _uiState.update {
            val shouldOpen = open ?: !it.isSeriesSearchOpen
            it.copy(
                isSeriesSearchOpen = shouldOpen,
                seriesSearchQuery = if (shouldOpen) it.seriesSearchQuery else "",
                filteredSeriesList = if (shouldOpen && it.seriesSearchQuery.isNotBlank()) {
                    it.filteredSeriesList
                } else {
                    it.seriesList
                }
            )
        }
    }

    /**
     * Uses a 140 ms debounce with the same two stale-query checks as updateVodSearchQuery.
     */
    fun updateSeriesSearchQuery(query: String) {
        seriesSearchJob?.cancel()
        if (query.isBlank()) {
            _uiState.update { state ->
                state.copy(seriesSearchQuery = query, filteredSeriesList = state.seriesList)
            }
            return
        }

        _uiState.update { it.copy(seriesSearchQuery = query) }
        seriesSearchJob = viewModelScope.launch(Dispatchers.Default) {
            delay(140)
            val snapshot = _uiState.value
            // Drops the work if the query has changed since this job started.
            if (snapshot.seriesSearchQuery != query) return@launch
            val filtered = filterSeries(snapshot.seriesList, query, snapshot.seriesCategories)
            // A result is applied only while its query is still the current one.
            _uiState.update { state ->
                if (state.seriesSearchQuery == query) {
                    state.copy(filteredSeriesList = filtered)
                } else {
                    state
                }
            }
        }
    }

    internal fun filterSeries(
        seriesList: List<XtreamSeriesItem>,
        query: String,
        categories: List<XtreamSeriesCategory> = emptyList()
    ): List<XtreamSeriesItem> {
        // Besides the title, also matches genre, cast, director and category name.
        val categoriesById = categories.associate { it.categoryId to it.categoryName }

        // Any null among genre, cast, director and category name is left out by listOfNotNull, so
        // such a series is matched on what remains.
        return SearchMatcher.filterAndRank(
            items = seriesList,
            query = query,
            primarySelector = { it.name },
            secondarySelector = { series ->
                listOfNotNull(series.genre, series.cast, series.director, categoriesById[series.categoryId])
            }
        )
    }

    fun openSeriesDetail(series: XtreamSeriesItem) {
        // Switch to the loading state before the network call so the tap gets
        // immediate feedback.
        _uiState.update {
            // selectedSeasonNumber is reset to 1 until the detail arrives; only series.seriesId is
            // used from the argument.
            it.copy(
                selectedSeriesDetail = null,
                isSeriesDetailLoading = true,
                seriesDetailError = null,
                selectedSeasonNumber = 1
            )
        }
        // A request still running for a dismissed or replaced series is cancelled, so its answer
        // never shows.
        seriesDetailJob?.cancel()
        seriesDetailJob = viewModelScope.launch {
            // A null detail is treated as a failure below.
            val detail = xtreamRepository.getSeriesDetail(series.seriesId)
            _uiState.update {
                // The first listed season is selected, which need not be season 1; e.g. seasons
                // listed as 0 then 1 give 0. With no detail or no seasons it stays 1.
                val firstSeason = detail?.seasons?.firstOrNull()?.seasonNumber ?: 1
                it.copy(
                    selectedSeriesDetail = detail,
                    isSeriesDetailLoading = false,
                    seriesDetailError = if (detail == null) "Unable to load episodes for this series." else null,
                    selectedSeasonNumber = firstSeason
                )
            }
        }
    }

    fun dismissSeriesDetail() {
        seriesDetailJob?.cancel()
        // selectedSeasonNumber is left as it was; openSeriesDetail sets it again next time.
        _uiState.update { it.copy(selectedSeriesDetail = null, isSeriesDetailLoading = false, seriesDetailError = null) }
    }

    fun selectSeason(seasonNumber: Int) {
        // Stored as given, with no check against the seasons in the loaded detail.
        _uiState.update { it.copy(selectedSeasonNumber = seasonNumber) }
    }

    /**
     * Wraps an episode in a single-server MatchItem. A blank title falls back to Episode N, e.g.
     * episode 3 of Show gives Show · Episode 3; MKV is used only in the server label when the
     * extension is null, and the URL comes from the episode.
     */
    fun playSeriesEpisode(series: XtreamSeriesItem, episode: XtreamEpisode) {
        val streamUrl = episode.getStreamUrl()
        val matchItem = MatchItem(
            "ep_${episode.id}",
            "Web Series",
            null,
            null,
            "${series.name} · ${episode.title.ifBlank { "Episode ${episode.episodeNum}" }}",
            series.name,
            series.cover,
            episode.title.ifBlank { "Episode ${episode.episodeNum}" },
            null,
            "Series",
            "Available",
            "series",
            "Xtream",
            1,
            "",
            "",
            "",
            false,
            false,
            "Season ${episode.seasonNumber} • Episode ${episode.episodeNum}",
            listOf(StreamServer("Episode Stream (${episode.containerExtension?.uppercase() ?: "MKV"})", streamUrl)),
            emptyList(),
            null,
            false,
            0L
        )
        // Unlike playVodMovie, no detail state is cleared here, so the series detail selection is
        // kept.
        _uiState.update {
            it.copy(activeWatchingMatch = matchItem, selectedServerIndex = 0, isPlaying = true)
        }
    }

    /**
     * Rebuilds filteredMatches and statusCounts from allMatches without side effects, which lets
     * it run inside every update lambda. The order is category, then search, then counts, then
     * status.
     */
    private fun recomputeFilteredState(state: StavoUiState): StavoUiState {
        // Base filtering by category
        val categorizedMatches = if (state.selectedCategoryKey == StavoUiState.ALL_SPORTS_KEY) {
            state.allMatches
        } else {
            // Each match's category is normalised, so the feed's raw labels compare with the
            // stored key.
            state.allMatches.filter {
                StavoRepository.normalizeCategoryKey(it.category) == state.selectedCategoryKey
            }
        }

        // Search query filter
        val trimmedQuery = state.searchQuery.trim()
        // The trimmed query picks the branch, so a query of only spaces behaves like no search.
        if (trimmedQuery.isBlank()) {
            val filtered = categorizedMatches
            // Counts are taken before the status filter, so each chip shows how many matches it
            // would show; e.g. 2 live, 3 upcoming and 5 others give ALL 10, LIVE 2, UPCOMING 3 and
            // RECENT 5, whatever status is selected. HOT overlaps the others.
            val statusCounts = mapOf(
                MatchStatusFilter.ALL to filtered.size,
                MatchStatusFilter.HOT to filtered.count { it.isHot },
                MatchStatusFilter.LIVE to filtered.count { it.isLive },
                MatchStatusFilter.UPCOMING to filtered.count { it.isUpcoming },
                MatchStatusFilter.RECENT to filtered.count { !it.isLive && !it.isUpcoming }
            )

            val finalFiltered = when (state.selectedStatusFilter) {
                MatchStatusFilter.ALL -> filtered
                MatchStatusFilter.HOT -> filtered.filter { it.isHot }
                MatchStatusFilter.LIVE -> filtered.filter { it.isLive }
                MatchStatusFilter.UPCOMING -> filtered.filter { it.isUpcoming }
                MatchStatusFilter.RECENT -> filtered.filter { !it.isLive && !it.isUpcoming }
            }

            // Without a search query the list is sorted with a fixed comparator,
            // so the same input always yields the same order.
            val sortedMatches = finalFiltered.sortedWith(
                compareByDescending<MatchItem> { it.isLive }
                    .thenByDescending { it.isUpcoming }
                    .thenByDescending { it.isHot }
            )

            // sortedWith is stable, so feed order is kept within each group; e.g. an upcoming A, a
            // live B and a finished hot C come out as B, A, C.
            return state.copy(
                filteredMatches = sortedMatches,
                statusCounts = statusCounts
            )
        } else {
            // Match name and both team names form the main text; category, status and time label
            // count only as secondary text in the ranking.
            val filtered = SearchMatcher.filterAndRank(
                items = categorizedMatches,
                query = trimmedQuery,
                primarySelector = { "${it.matchName} ${it.team1Name} ${it.team2Name}" },
                secondarySelector = { listOf(it.category, it.status, it.formattedTimeLabel) }
            )

            // Same counting as above, but over the search results, so the chip counts follow the
            // query.
            val statusCounts = mapOf(
                MatchStatusFilter.ALL to filtered.size,
                MatchStatusFilter.HOT to filtered.count { it.isHot },
                MatchStatusFilter.LIVE to filtered.count { it.isLive },
                MatchStatusFilter.UPCOMING to filtered.count { it.isUpcoming },
                MatchStatusFilter.RECENT to filtered.count { !it.isLive && !it.isUpcoming }
            )

            val finalFiltered = when (state.selectedStatusFilter) {
                MatchStatusFilter.ALL -> filtered
                MatchStatusFilter.HOT -> filtered.filter { it.isHot }
                MatchStatusFilter.LIVE -> filtered.filter { it.isLive }
                MatchStatusFilter.UPCOMING -> filtered.filter { it.isUpcoming }
                MatchStatusFilter.RECENT -> filtered.filter { !it.isLive && !it.isUpcoming }
            }

            // Search results keep the relevance order from
            // SearchMatcher.filterAndRank and are not re-sorted.
            return state.copy(
                filteredMatches = finalFiltered,
                statusCounts = statusCounts
            )
        }
    }

    companion object {
        /**
         * Returns true when the system service is missing or anything throws, so startup then
         * tries to fetch instead of showing offline. It returns false when there is no active
         * network or no capabilities; otherwise only the INTERNET capability is checked, not
         * whether that network is validated.
         */
        fun checkNetworkConnected(context: Context): Boolean {
            return try {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
                val activeNet = cm.activeNetwork ?: return false
                val caps = cm.getNetworkCapabilities(activeNet) ?: return false
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            } catch (e: Throwable) {
                true
            }
        }
    }
}
