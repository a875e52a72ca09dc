/*
 * Hosts the app's Compose UI and forwards a match id from the launching or any later intent to a
 * single activity-scoped view model. StavoMainApp collects that view model's UI state and picks
 * one root view. The full-screen player is shown while a match is being watched. A no-internet
 * screen is shown when offline with no matches loaded and the splash finished. Otherwise a
 * scaffold shows a bottom bar and the selected tab's screen. The splash is drawn on top while
 * active, and the update sheet, announcement dialog and config notice dialog follow it. Every user
 * action calls a view model method, and the resulting state change drives recomposition.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.AppTab
import com.example.data.MatchItem
import com.example.notifications.StavoNotificationManager
import com.example.ui.components.AnnouncementDialog
import com.example.ui.components.AppConfigDialogHost
import com.example.ui.components.AppUpdateBottomSheet
import com.example.ui.components.BottomNavBar
import com.example.ui.screens.FullScreenPlayerScreen
import com.example.ui.screens.HomeScreen
import com.example.ui.screens.MoviesScreen
import com.example.ui.screens.NoInternetScreen
import com.example.ui.screens.SeriesScreen
import com.example.ui.screens.SplashScreen
import com.example.ui.theme.StavoTheme
import com.example.viewmodel.StavoViewModel

class MainActivity : ComponentActivity() {
    /**
     * The viewModels() delegate scopes the view model to this activity, so onCreate, onNewIntent
     * and the composed UI all share one instance, and it survives configuration changes.
     */
    private val viewModel: StavoViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        
        // Handle a match id passed in the launching intent
        intent?.getStringExtra(StavoNotificationManager.EXTRA_MATCH_ID)?.let { matchId ->
            if (matchId.isNotBlank()) {
                // Only a non-blank id is forwarded; a missing extra gives null and the let block
                // is skipped, so an ordinary launch leaves deep-link handling untouched.
                viewModel.handleDeepLinkMatchId(matchId)
            }
        }

        setContent {
            // Collects only while the lifecycle is at least STARTED; the theme needs themeMode and
            // whether a match is being watched, so it reads the state here as well as inside
            // StavoMainApp.
            val uiState by viewModel.uiState.collectAsStateWithLifecycle()
            StavoTheme(
                themeMode = uiState.themeMode,
                isWatchingVideo = uiState.activeWatchingMatch != null
            ) {
                StavoMainApp(viewModel = viewModel)
            }
        }
    }

    /**
     * Runs when an already-running instance receives a new intent; the activity's stored intent is
     * not replaced here, so only this parameter carries the new match id.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        intent.getStringExtra(StavoNotificationManager.EXTRA_MATCH_ID)?.let { matchId ->
            if (matchId.isNotBlank()) {
                viewModel.handleDeepLinkMatchId(matchId)
            }
        }
    }
}

/**
 * Root composable: it reads all screen data from the view model's state and keeps only two pieces
 * of local UI state, a match waiting on the notification permission and the header logo bounds.
 */
@Composable
fun StavoMainApp(
    viewModel: StavoViewModel,
    modifier: Modifier = Modifier
) {
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Holds the match whose reminder toggle is deferred until the permission dialog returns; it is
    // cleared after use so the same toggle cannot be applied twice.
    var pendingReminderMatch by remember { mutableStateOf<MatchItem?>(null) }
    // Filled in by HomeScreen once its brand logo is laid out, then passed to the splash as its
    // target bounds; it stays null until then.
    var headerBrandLogoBounds by remember { mutableStateOf<Rect?>(null) }

    // The deferred toggle is applied whatever the granted flag says, and the pending match is then
    // cleared.
    val notificationPermissionLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.RequestPermission(),
        onResult = { granted ->
            pendingReminderMatch?.let { pending ->
                viewModel.toggleMatchReminder(pending)
                pendingReminderMatch = null
            }
        }
    )

    // Keyed on context, launcher and view model so the same lambda instance is reused across
    // recompositions; writes to pendingReminderMatch go through the remembered state holder, so
    // they still reach the current composition.
    val onReminderToggle: (MatchItem) -> Unit = remember(context, notificationPermissionLauncher, viewModel) {
        { match ->
            val isSubscribing = !match.isNotificationSubscribed
            // The runtime permission exists only on API 33 and up, and only subscribing prompts;
            // for example, a match with isNotificationSubscribed true gives isSubscribing false
            // and is toggled at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && isSubscribing) {
                val hasPermission = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) == PackageManager.PERMISSION_GRANTED

                if (!hasPermission) {
                    // The match must be stored before launching, because the result callback has
                    // no other way to know which match asked.
                    pendingReminderMatch = match
                    notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                } else {
                    viewModel.toggleMatchReminder(match)
                }
            } else {
                viewModel.toggleMatchReminder(match)
            }
        }
    }

    // Custom back navigation handler
    val isBackUnwindEnabled = uiState.activeWatchingMatch == null &&
            (uiState.selectedSeriesDetail != null ||
            uiState.selectedMovieDetail != null ||
            uiState.selectedTab != AppTab.SPORTS)

    // Back unwinds one level at a time: series detail, then movie detail, then any non-sports tab
    // back to SPORTS. Keying on uiState rebuilds the lambda so it reads current values. For
    // example, on MOVIES with a movie open, the first back clears the movie, the second switches
    // to SPORTS, and the third reaches the system.
    val onBackPressed: () -> Unit = remember(uiState, viewModel) {
        {
            if (uiState.selectedSeriesDetail != null) {
                viewModel.dismissSeriesDetail()
            } else if (uiState.selectedMovieDetail != null) {
                viewModel.selectMovieDetail(null)
            } else if (uiState.selectedTab != AppTab.SPORTS) {
                viewModel.selectTab(AppTab.SPORTS)
            }
        }
    }
    // The enabled flag matches exactly the cases the lambda handles, so back is never swallowed
    // without effect. It is off while the player is open and on the SPORTS tab with no detail,
    // which leaves default handling to the system.
    BackHandler(enabled = isBackUnwindEnabled, onBack = onBackPressed)

    Box(
        modifier = modifier.fillMaxSize()
    ) {
        // The player takes priority over every other root view; the !! below relies on this null
        // check of the same state snapshot.
        if (uiState.activeWatchingMatch != null) {
            // Full screen player screen overlay
            FullScreenPlayerScreen(
                match = uiState.activeWatchingMatch!!,
                selectedServerIndex = uiState.selectedServerIndex,
                isPlaying = uiState.isPlaying,
                onServerSelect = remember(viewModel) { { idx -> viewModel.selectPlayerServer(idx) } },
                onPlayingToggle = remember(viewModel) { { play -> viewModel.setPlayerPlayingState(play) } },
                onClose = remember(viewModel) { { viewModel.closePlayer() } }
            )
        } else if (!uiState.isNetworkAvailable && uiState.allMatches.isEmpty() && !uiState.isSplashActive) {
            // The retry button shows progress while either an initial load or a refresh runs, and
            // retrying restarts app initialization.
            NoInternetScreen(
                isRetrying = uiState.isLoading || uiState.isRefreshing,
                onRetry = remember(viewModel) { { viewModel.initializeApp() } }
            )
        } else {
            // Main application layout scaffolding
            Scaffold(
                modifier = Modifier.fillMaxSize(),
                bottomBar = {
                    if (uiState.isAppShellReady || !uiState.isSplashActive) {
                        // The bar appears once the shell is ready or the splash has ended, so it
                        // stays hidden while the splash plays over a shell that is not yet ready.
                        BottomNavBar(
                            selectedTab = uiState.selectedTab,
                            themeMode = uiState.themeMode,
                            onTabSelected = remember(viewModel) { { tab -> viewModel.selectTab(tab) } }
                        )
                    }
                },
                containerColor = MaterialTheme.colorScheme.background,
                contentWindowInsets = WindowInsets(0, 0, 0, 0)
            ) { paddingValues ->
                // Render selected tab screens
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(bottom = paddingValues.calculateBottomPadding())
                ) {
                    // The tab screens sit in a Box padded only by the bottom bar's height, because
                    // the scaffold's content insets are zeroed above.
                    when (uiState.selectedTab) {
                        AppTab.SPORTS -> {
                            // While the splash is active and the shell not ready, HomeScreen is
                            // still composed and laid out at zero alpha, so its logo can report
                            // bounds for the splash target before it becomes visible.
                            HomeScreen(
                                uiState = uiState,
                                onToggleSearch = remember(viewModel) { { viewModel.toggleSearch() } },
                                onSearchQueryChange = remember(viewModel) { { query -> viewModel.updateSearchQuery(query) } },
                                onCycleTheme = remember(viewModel) { { viewModel.cycleThemeMode() } },
                                onOpenUpdatePrompt = remember(viewModel) { { viewModel.openUpdatePrompt() } },
                                onRefresh = remember(viewModel) { { viewModel.refreshFeed(true) } },
                                onSelectCategory = remember(viewModel) { { catKey -> viewModel.selectCategory(catKey) } },
                                onSelectStatusFilter = remember(viewModel) { { filter -> viewModel.selectStatusFilter(filter) } },
                                onWatchMatch = remember(viewModel) { { match -> viewModel.openMatchPlayer(match) } },
                                onToggleReminder = onReminderToggle,
                                onClearSnackbar = remember(viewModel) { { viewModel.clearSnackbar() } },
                                onBrandLogoPositioned = remember { { bounds -> headerBrandLogoBounds = bounds } },
                                modifier = Modifier.alpha(
                                    if (!uiState.isAppShellReady && uiState.isSplashActive) 0f else 1f
                                )
                            )
                        }
                        AppTab.MOVIES -> {
                            // Unlike HomeScreen, the movie and series screens receive individual
                            // state fields rather than the whole state object.
                            MoviesScreen(
                                vodCategories = uiState.vodCategories,
                                selectedVodCategoryId = uiState.selectedVodCategoryId,
                                filteredVodMovies = uiState.filteredVodMovies,
                                isVodLoading = uiState.isVodLoading,
                                vodErrorMessage = uiState.vodErrorMessage,
                                isVodSearchOpen = uiState.isVodSearchOpen,
                                vodSearchQuery = uiState.vodSearchQuery,
                                themeMode = uiState.themeMode,
                                hasActiveUpdate = uiState.hasActiveUpdate,
                                selectedMovieDetail = uiState.selectedMovieDetail,
                                selectedMovieInfo = uiState.selectedMovieInfo,
                                isMovieInfoLoading = uiState.isMovieInfoLoading,
                                onToggleSearch = remember(viewModel) { { viewModel.toggleVodSearch() } },
                                onQueryChange = remember(viewModel) { { query -> viewModel.updateVodSearchQuery(query) } },
                                onCycleTheme = remember(viewModel) { { viewModel.cycleThemeMode() } },
                                onOpenUpdate = remember(viewModel) { { viewModel.openUpdatePrompt() } },
                                onCategorySelect = remember(viewModel) { { catId -> viewModel.selectVodCategory(catId) } },
                                onRefresh = remember(viewModel) { { viewModel.loadVodContent(true) } },
                                onMovieSelect = remember(viewModel) { { movie -> viewModel.selectMovieDetail(movie) } },
                                onMoviePlay = remember(viewModel) { { movie -> viewModel.playVodMovie(movie) } }
                            )
                        }
                        AppTab.SERIES -> {
                            // Series detail, season choice and episode playback are all driven by
                            // state fields; dismissing the detail here uses the same view model
                            // call as the back handler.
                            SeriesScreen(
                                seriesCategories = uiState.seriesCategories,
                                selectedSeriesCategoryId = uiState.selectedSeriesCategoryId,
                                filteredSeriesList = uiState.filteredSeriesList,
                                isSeriesLoading = uiState.isSeriesLoading,
                                seriesErrorMessage = uiState.seriesErrorMessage,
                                isSeriesSearchOpen = uiState.isSeriesSearchOpen,
                                seriesSearchQuery = uiState.seriesSearchQuery,
                                themeMode = uiState.themeMode,
                                hasActiveUpdate = uiState.hasActiveUpdate,
                                selectedSeriesDetail = uiState.selectedSeriesDetail,
                                isSeriesDetailLoading = uiState.isSeriesDetailLoading,
                                seriesDetailError = uiState.seriesDetailError,
                                selectedSeasonNumber = uiState.selectedSeasonNumber,
                                onToggleSearch = remember(viewModel) { { viewModel.toggleSeriesSearch() } },
                                onQueryChange = remember(viewModel) { { query -> viewModel.updateSeriesSearchQuery(query) } },
                                onCycleTheme = remember(viewModel) { { viewModel.cycleThemeMode() } },
                                onOpenUpdate = remember(viewModel) { { viewModel.openUpdatePrompt() } },
                                onCategorySelect = remember(viewModel) { { catId -> viewModel.selectSeriesCategory(catId) } },
                                onRefresh = remember(viewModel) { { viewModel.loadSeriesContent(true) } },
                                onSeriesSelect = remember(viewModel) { { series -> viewModel.openSeriesDetail(series) } },
                                onSeriesDetailDismiss = remember(viewModel) { { viewModel.dismissSeriesDetail() } },
                                onSeasonSelect = remember(viewModel) { { sNum -> viewModel.selectSeason(sNum) } },
                                onEpisodePlay = remember(viewModel) { { series, ep -> viewModel.playSeriesEpisode(series, ep) } }
                            )
                        }
                    }
                }
            }
        }

        // Splash screen overlay
        // Renders over everything while active
        if (uiState.isSplashActive) {
            // Composed after the root views in the same Box, so it is stacked above them; until
            // the home logo reports its position, targetLogoBounds is null.
            SplashScreen(
                isFading = uiState.isSplashFading,
                themeMode = uiState.themeMode,
                targetLogoBounds = headerBrandLogoBounds,
                onSkip = remember(viewModel) { { viewModel.skipSplash() } }
            )
        }
    }

    // Update, announcement and app config overlays
    // App update modal
    val info = uiState.appUpdateInfo
    // The update sheet opens either from the explicit flag or when the config dialog is requested
    // and the evaluation carries a forced or optional update. For example, with
    // showAppConfigDialog true and isOptionalUpdate true, the sheet is shown and the notice dialog
    // below is suppressed.
    val evaluation = uiState.appConfigEvaluation
    val configHasUpdate = evaluation != null && (evaluation.isForceUpdate || evaluation.isOptionalUpdate)
    val shouldShowUpdateSheet = uiState.showUpdateSheet || (uiState.showAppConfigDialog && configHasUpdate)

    if (shouldShowUpdateSheet) {
        AppUpdateBottomSheet(
            updateInfo = info,
            evaluation = evaluation,
            onDismiss = remember(viewModel) {
                {
                    // Both dismiss calls are made because shouldShowUpdateSheet stays true while
                    // either showUpdateSheet or the config-dialog condition still holds.
                    viewModel.dismissUpdateSheet()
                    viewModel.dismissAppConfigDialog()
                }
            },
            onRefreshRetry = remember(viewModel) { { viewModel.refreshFeed() } }
        )
    }

    // Announcement Dialog
    val announcement = uiState.announcementInfo
    // Copying the announcement into a local val lets the null check smart-cast it for the dialog
    // call.
    if (uiState.showAnnouncementDialog && announcement != null) {
        AnnouncementDialog(
            announcement = announcement,
            onDismiss = remember(viewModel) { { viewModel.dismissAnnouncementDialog() } }
        )
    }

    // App Config Dialog for notice messages
    if (uiState.showAppConfigDialog && evaluation != null && !shouldShowUpdateSheet) {
        // The notice dialog needs the config dialog flag, no update sheet and a non-null notice;
        // without a notice, nothing is drawn even though the flag stays set.
        if (evaluation.notice != null) {
            AppConfigDialogHost(
                evaluation = evaluation,
                onDismiss = remember(viewModel) { { viewModel.dismissAppConfigDialog() } }
            )
        }
    }
}
