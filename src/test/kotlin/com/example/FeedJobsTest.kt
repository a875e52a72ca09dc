/*
 * Robolectric tests that launch MainActivity against a JSON match feed served by AppServers and
 * check Home through Compose test nodes. Each test serves the feed from feed(), then calls
 * launchHome(), which waits until the view model has left the splash and loading states. Checks
 * then read UI nodes by test tag, and the view model's uiState through the state lambda. tearDown
 * closes the activity before it shuts the servers down. The tall 600x1800dp window is where the
 * tests expect all five cards to exist at once.
 */
package com.example

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.getUnclippedBoundsInRoot
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.imageLoader
import com.example.ui.theme.StavoThemeMode
import com.example.viewmodel.StavoUiState
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Home's jobs through MainActivity against a feed on the API server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1800dp")
class FeedJobsTest {
    /**
     * An empty compose rule starts no activity of its own. It attaches to whatever
     * ActivityScenario launches.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val servers = AppServers()
    /**
     * Nullable, so tearDown can skip closing when a test failed before launching.
     */
    private var scenario: ActivityScenario<MainActivity>? = null
    /**
     * Bound inside onActivity to the launched view model. A second launchHome rebinds it to the
     * new activity's view model.
     */
    private lateinit var state: () -> StavoUiState

    @After fun tearDown() {
        scenario?.close()
        servers.shutdown()
    }

    /**
     * The feed's start_time is written as UTC wall-clock text: millis 0 gives "1970-01-01
     * 00:00:00".
     */
    private fun utc(millis: Long) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(millis)

    // Tomorrow at [hour] local time, so its day section does not depend on the hour the test runs.
    private fun tomorrowAt(hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, 1); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0)
    }.timeInMillis

    /**
     * Three categories, Darts with zero events, and five matches: two live, two upcoming tomorrow
     * and one finished three hours ago.
     */
    private fun feed(): String {
        val now = System.currentTimeMillis()
        // m builds one match object. extra is raw JSON text that must start with a comma, because
        // it is spliced in right after status.
        fun m(id: String, cat: String, league: String, t1: String, t2: String, start: Long, status: String, extra: String = "") =
            """{"id":"$id","category":"$cat","league_name":"$league","team1_name":"$t1","team2_name":"$t2",""" +
                """"start_time":"${utc(start)}","status":"$status"$extra}"""
        // Only the two live matches get this stream list.
        val stream = ""","streams":[{"label":"HD","url":"https://cdn.example.com/live/a.m3u8"}]"""
        // Listed out of order: Home must place them in LIVE, UPCOMING and RECENT sections.
        return """{"categories":[{"category_name":"Football"},{"category_name":"Cricket"},{"category_name":"Darts","total_events":0}],
            "matches":[${listOf(
            m("r1", "Football", "Hawks Cup", "Grey Wolves", "Red Lions", now - 3 * 3_600_000, "FT"),
            m("u1", "Cricket", "Test Series", "Green Rovers", "Gold Stars", tomorrowAt(12), "Upcoming"),
            m("l1", "Football", "Demo Cup", "Red Lions", "Blue Hawks", now - 3_600_000, "Live",
                ""","elapsed":"60'","team1_logo":"$LOGO"$stream"""),
            m("u2", "Football", "Gold Cup", "Grey Wolves", "Orange Tigers", tomorrowAt(14), "Upcoming"),
            m("l2", "Cricket", "Test Series", "Gold Stars", "Green Rovers", now - 7_200_000, "Live", ""","elapsed":"Over 9"$stream"""),
        ).joinToString(",")}]}"""
    }

    /**
     * Calls goOnline, launches MainActivity, captures its view model, and waits up to 30 seconds
     * for splash and loading to end. waitForIdle then lets Compose settle before any assertion.
     */
    private fun launchHome() {
        goOnline(ApplicationProvider.getApplicationContext())
        scenario = ActivityScenario.launch(MainActivity::class.java).also { s ->
            s.onActivity { a -> val vm = viewModelOf(a); state = { vm.uiState.value } }
        }
        runUntil(30_000) { state().let { !it.isSplashActive && !it.isSplashFading && !it.isLoading } }
        compose.waitForIdle()
    }

    /**
     * Unclipped bounds in root coordinates, so cards partly outside the viewport still compare by
     * layout position.
     */
    private fun top(tag: String) = compose.onNodeWithTag(tag).getUnclippedBoundsInRoot().top

    /**
     * Checks all five ids both ways: a listed id must have a card and an unlisted one must not.
     * The id serves as the failure message.
     */
    private fun assertCards(vararg ids: String) {
        for (id in listOf("l1", "l2", "u1", "u2", "r1")) assertEquals(id, id in ids, compose.has("match_card_$id"))
    }

    @Test
    fun launchShowsSectionsAndCountsThenChipAndPillFilter() {
        servers.json("/api/matches", feed()).start()
        launchHome()
        assertCards("l1", "l2", "u1", "u2", "r1")
        compose.onNodeWithText("LIVE NOW").assertExists()
        compose.onNodeWithText("TOMORROW'S UPCOMING MATCHES").assertExists()
        compose.onNodeWithText("RECENT").assertExists()
        // Cards must follow section order: live, then upcoming by start (u1 at 12:00 before u2 at
        // 14:00), then recent.
        assertTrue(top("match_card_l1") < top("match_card_u1") && top("match_card_u1") < top("match_card_u2"))
        assertTrue(top("match_card_u2") < top("match_card_r1"))
        // Expected counts: 5 matches in all, Football 3 (r1, l1, u2), Cricket 2 (u1, l2). Darts
        // has no chip at all.
        compose.onNodeWithTag("cat_chip_all sports").assert(hasText("5"))
        compose.onNodeWithTag("cat_chip_football").assert(hasText("3"))
        compose.onNodeWithTag("cat_chip_cricket").assert(hasText("2"))
        assertTrue(!compose.has("cat_chip_darts"))
        compose.onNodeWithTag("status_pill_all").assert(hasText("All 5"))
        compose.onNodeWithTag("status_pill_live").assert(hasText("Live 2"))
        compose.onNodeWithTag("status_pill_hot").assert(hasText("Hot 2"))
        compose.onNodeWithTag("status_pill_upcoming").assert(hasText("Upcoming 2"))

        // Chip and pill filters combine. Cricket leaves l2 and u1, and the Live count drops to 1.
        // Upcoming then leaves u1. Going back to all sports keeps Upcoming selected, giving u1 and
        // u2.
        compose.onNodeWithTag("cat_chip_cricket").performClick()
        // Waits for the filtered list to recompose before asserting.
        runUntil { !compose.has("match_card_l1") }
        assertCards("l2", "u1")
        compose.onNodeWithTag("status_pill_live").assert(hasText("Live 1"))
        compose.onNodeWithTag("status_pill_upcoming").performClick()
        runUntil { !compose.has("match_card_l2") }
        assertCards("u1")
        compose.onNodeWithTag("cat_chip_all sports").performClick()
        runUntil { compose.has("match_card_u2") }
        assertCards("u1", "u2")
    }

    @Test
    fun searchRanksAndFiltersAndClosingClearsIt() {
        servers.json("/api/matches", feed()).start()
        launchHome()
        compose.onNodeWithTag("searchToggle").performClick()
        runUntil { compose.has("searchInput") }
        compose.onNodeWithTag("searchInput").performTextInput("gold")
        // "gold" matches the Gold Cup league in u2 and the Gold Stars team in u1 and l2.
        runUntil { !compose.has("match_card_l1") }
        // "Gold Cup" starts with the query: it ranks above the matches that only contain it.
        assertEquals(listOf("u2", "u1", "l2"), state().filteredMatches.map { it.id })
        assertCards("u2", "u1", "l2")
        assertTrue(top("match_card_u2") < top("match_card_u1"))
        // Closing the search empties the query, so all five cards return.
        compose.onNodeWithTag("searchToggle").performClick()
        runUntil { compose.has("match_card_u1") }
        assertEquals("", state().searchQuery)
        assertCards("l1", "l2", "u1", "u2", "r1")
    }

    @Test
    fun failedRefreshKeepsMatchesAndShowsErrorPill() {
        val body = feed()
        var calls = 0
        // The first request gets the feed and every later one a 500, so the launch succeeds and
        // only the refresh fails.
        servers.route("/api/matches") {
            if (calls++ == 0) MockResponse().setBody(body) else MockResponse().setResponseCode(500)
        }.start()
        launchHome()
        // Pull to refresh: a slow drag down from the top of the list.
        compose.onNodeWithTag("sectionsWrap").performTouchInput {
            // Thirty 30px moves of 20ms each drag 900px down in total.
            down(Offset(centerX, 50f)); repeat(30) { moveBy(Offset(0f, 30f), 20) }; up()
        }
        compose.waitForIdle() // the release is handled on the compose clock
        // Both requests must have been made and refreshing must have ended before the error pill
        // is checked.
        runUntil { servers.requestsTo("/api/matches").size == 2 && !state().isRefreshing }
        compose.waitForIdle()
        compose.onNodeWithText("Server returned HTTP 500. Please try again shortly.").assertExists()
        // The five matches from the first load are still there after the failed refresh.
        assertEquals(5, state().allMatches.size)
        assertCards("l1", "l2", "u1", "u2", "r1")
    }

    @Test
    fun themePillSwitchesThemeAndKeepsItAcrossLaunches() {
        servers.json("/api/matches", feed()).start()
        launchHome()
        // DARK is the starting mode under these settings.
        assertEquals(StavoThemeMode.DARK, state().themeMode)
        compose.onNodeWithTag("themeSwitch").performClick()
        runUntil { state().themeMode == StavoThemeMode.LIGHT }
        compose.waitForIdle()
        compose.onNodeWithText("Light theme active").assertExists()
        // The pill goes after three seconds, though the message it shows was cleared at once.
        compose.mainClock.advanceTimeBy(3_500)
        compose.onNodeWithText("Light theme active").assertDoesNotExist()
        // Relaunching reads the mode afresh, so LIGHT surviving shows it was stored, not just held
        // in the old view model.
        scenario!!.close()
        launchHome()
        assertEquals(StavoThemeMode.LIGHT, state().themeMode)
    }

    @Test
    fun base64LogoIsDecodedThroughTheAppImageLoader() {
        Coil.reset() // the loader is process-wide: let this launch's StavoApplication build it
        servers.json("/api/matches", feed()).start()
        launchHome()
        // memoryCache!! fails the test at once if the app's loader has no memory cache.
        val cache = ApplicationProvider.getApplicationContext<StavoApplication>().imageLoader.memoryCache!!
        // The card turns the raw base64 into a data URI; only Base64ImageFetcher can fetch that.
        runUntil { cache.keys.any { it.key == "data:image/png;base64,$LOGO" } }
    }

    private companion object {
        /** A 4x4 red PNG, as raw base64 without a data: prefix. */
        const val LOGO = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAAECAIAAAAmkwkpAAAAEElEQVR4nGP4z8AARwzEcQCukw/x0F8jngAAAABJRU5ErkJggg=="
    }
}
