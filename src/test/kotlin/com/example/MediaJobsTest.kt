/*
 * Robolectric tests that drive MainActivity's Movies and Series tabs against a MockWebServer that
 * answers the media API from the replies map. launch() serves an empty match feed and wraps the
 * server's dispatcher. Requests on BuildConfig.XTREAM_API_PATH are checked against the build's
 * username and password and answered by action key; every other path goes to the original
 * dispatcher. A test fills replies, then clicks through a tab and checks posters, details and the
 * playback path the player requests. held and release delay one chosen reply, to test a detail
 * that is closed while its request is pending.
 */
package com.example

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Movies and Series tabs from MainActivity against a media API on the settings' address. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h960dp")
class MediaJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Media API replies by action, or by "action&filter=value" for a request with that filter. */
    private val replies = mutableMapOf<String, String>()
    /** A reply held back until [release] opens. */
    private var held: String? = null
    /**
     * A one-shot latch: once counted down, any later held request passes straight through.
     */
    private val release = CountDownLatch(1)
    private lateinit var servers: AppServers
    private lateinit var scenario: ActivityScenario<MainActivity>
    /**
     * The credentials the app is built with. Other values get a 401, and these also appear in the
     * played paths.
     */
    private val user = BuildConfig.XTREAM_USERNAME
    private val pass = BuildConfig.XTREAM_PASSWORD

    @Before
    fun launch() {
        goOnline(ApplicationProvider.getApplicationContext())
        servers = AppServers().json("/api/matches", """{"matches":[]}""").start()
        // Kept so that other paths, such as /api/matches, still get the replies AppServers was set
        // up with.
        val others = servers.server.dispatcher
        servers.server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val url = request.requestUrl!!
                if (url.encodedPath != BuildConfig.XTREAM_API_PATH) return others.dispatch(request)
                // Media requests are added to servers.requests here, so played() and the series_id
                // wait can see them.
                servers.requests += request
                if (url.queryParameter("username") != user || url.queryParameter("password") != pass) {
                    return MockResponse().setResponseCode(401)
                }
                // The first filter present is appended: action get_series_info with series_id 23
                // gives "get_series_info&series_id=23". With no filter, the key is the action
                // alone.
                val filter = listOf("category_id", "vod_id", "series_id")
                    .firstNotNullOfOrNull { k -> url.queryParameter(k)?.let { "&$k=$it" } }.orEmpty()
                val key = url.queryParameter("action") + filter
                // Blocks this server thread for up to 20 seconds, or until release opens, so the
                // app sees a slow reply.
                if (key == held) release.await(20, TimeUnit.SECONDS)
                // An unknown key gets a 404.
                return replies[key]?.let { MockResponse().setBody(it) }
                    ?: MockResponse().setResponseCode(404)
            }
        }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { activity ->
            val state = { viewModelOf(activity).uiState.value }
            // Unlike the feed tests, this waits only for the splash, not for isLoading to clear.
            runUntil(60_000) { !state().isSplashActive && !state().isSplashFading }
        }
    }

    @After
    fun close() {
        scenario.close()
        servers.shutdown()
    }

    private fun waitFor(tag: String) = runUntil { compose.has(tag) }
    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    /** The player opens and requests [path]; compose runs the player's effects meanwhile. */
    private fun played(path: String) {
        waitFor("fullScreenPlayer")
        // Running waitForIdle inside the condition lets the player's effects run between checks,
        // so its request can be made.
        runUntil { compose.waitForIdle(); servers.requestsTo(path).isNotEmpty() }
    }

    /** The tags that start with [start], in their order on screen. */
    private fun tags(start: String) = compose.onAllNodes(SemanticsMatcher(start) {
        // Nodes without a test tag give null and are skipped.
        it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith(start) == true
    }).fetchSemanticsNodes().map { it.config[SemanticsProperties.TestTag] }

    /**
     * Takes the number after the last underscore: "vod_poster_13" gives 13.
     */
    private fun posters(prefix: String) = tags("${prefix}_poster_").map { it.substringAfterLast('_').toInt() }

    private fun showsPosters(prefix: String, ids: List<Int>) = runUntil { posters(prefix) == ids }

    /** The tab lists its categories and items, a search ranks them, and a category narrows them. */
    private fun listSearchNarrow(tab: String, prefix: String, categories: List<String>, all: List<Int>, query: String, ranked: List<Int>, narrowed: List<Int>) {
        // The search is closed before the last category is chosen, so narrowed is that category's
        // list alone.
        click(tab)
        showsPosters(prefix, all)
        (categories.map { "${prefix}_cat_chip_$it" } + "${prefix}_cat_chip_all").forEach { assertTrue(it, compose.has(it)) }
        click("${prefix}SearchToggle")
        waitFor("${prefix}SearchInput")
        compose.onNodeWithTag("${prefix}SearchInput").performTextInput(query)
        showsPosters(prefix, ranked)
        click("${prefix}SearchToggle")
        click("${prefix}_cat_chip_${categories.last()}")
        showsPosters(prefix, narrowed)
    }

    @Test
    fun moviesTabListsFiltersSearchesAndPlays() {
        replies += mapOf(
            "get_vod_categories" to """[{"category_id":"1","category_name":"Action"},{"category_id":"2","category_name":"Drama"}]""",
            "get_vod_streams" to """[{"stream_id":11,"name":"Iron Harbor","category_id":"1"},
                {"stream_id":12,"name":"Quiet Fields","category_id":"2"},{"stream_id":13,"name":"Harbor Lights","category_id":"2"}]""",
            "get_vod_streams&category_id=2" to """[{"stream_id":12,"name":"Quiet Fields"},{"stream_id":13,"name":"Harbor Lights"}]""",
            "get_vod_info&vod_id=13" to """{"info":{"plot":"Lights over the bay.","genre":"Noir"},"movie_data":{"container_extension":"mkv"}}"""
        )
        // "harbor" matches 11 and 13, and 13, whose name starts with it, must come first. Drama
        // gives 12 and 13 from the category_id=2 reply.
        listSearchNarrow("tab_movies", "vod", listOf("1", "2"), listOf(11, 12, 13), "harbor", listOf(13, 11), listOf(12, 13))

        click("vod_poster_13")
        waitFor("movie_detail")
        runUntil { compose.onAllNodesWithText("Lights over the bay.").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Genre: Noir").assertExists()
        click("movie_play")
        // The path combines vod id 13 with the mkv container_extension from get_vod_info.
        played("/movie/$user/$pass/13.mkv")
    }

    @Test
    fun seriesTabListsFiltersSearchesAndPlaysAnEpisode() {
        replies += mapOf(
            "get_series_categories" to """[{"category_id":"5","category_name":"Crime"},{"category_id":"6","category_name":"Travel"}]""",
            "get_series" to """[{"series_id":21,"name":"Dark Docks","category_id":"5"},
                {"series_id":22,"name":"Star Route","category_id":"6"},{"series_id":23,"name":"Docks Patrol","category_id":"6"}]""",
            "get_series&category_id=6" to """[{"series_id":22,"name":"Star Route"},{"series_id":23,"name":"Docks Patrol"}]""",
            "get_series_info&series_id=22" to """{"info":{"name":"Star Route"},"episodes":{"1":[{"id":"201","title":"Launch"}]}}""",
            "get_series_info&series_id=23" to """{"seasons":[{"season_number":1,"name":"Season 1"},{"season_number":2,"name":"Season 2"}],
                "info":{"name":"Docks Patrol"},"episodes":{"1":[{"id":"301","title":"Pilot"}],
                "2":[{"id":"303","episode_num":2,"title":"Tide"},{"id":"302","episode_num":1,"title":"Return","container_extension":"mp4"}]}}"""
        )
        listSearchNarrow("tab_series", "series", listOf("5", "6"), listOf(21, 22, 23), "docks", listOf(23, 21), listOf(22, 23))

        // A detail closed while it loads stays closed when its reply comes late.
        held = "get_series_info&series_id=22"
        click("series_poster_22")
        // Waits until the request for 22 has reached the server, so back is pressed while its
        // reply is held.
        runUntil { servers.requests.any { it.requestUrl?.queryParameter("series_id") == "22" } }
        click("series_detail_back")
        release.countDown()
        // runUntil must time out after two seconds: the late reply must not bring the detail back.
        assertTrue(runCatching { runUntil(2_000) { compose.has("series_detail") } }.isFailure)

        click("series_poster_23")
        waitFor("season_chip_2")
        // Season 1 is selected first, so only its episode 301 is listed.
        assertTrue(compose.has("season_chip_1") && compose.has("episode_301") && !compose.has("episode_302"))
        click("season_chip_2")
        waitFor("episode_302")
        assertTrue(!compose.has("episode_301"))
        // The reply lists 303 before 302, but the screen must show 302 then 303, in the order of
        // episode_num 1 and 2.
        assertEquals(listOf("episode_302", "episode_303"), tags("episode_"))
        click("episode_302")
        // The path uses episode id 302 and its mp4 container_extension.
        played("/series/$user/$pass/302.mp4")
    }

    @Test
    fun nonArrayRepliesShowTheErrorStates() {
        // A JSON object where a list is expected.
        val notAList = """{"user_info":{"auth":0}}"""
        // Series 31's detail reply is an array where an object is expected.
        replies += mapOf("get_vod_categories" to notAList, "get_vod_streams" to notAList,
            "get_series_categories" to notAList, "get_series" to notAList, "get_series_info&series_id=31" to "[]")
        click("tab_movies")
        waitFor("vod_error")
        compose.onNodeWithText("Unable to load movies list").assertExists()
        // Retry asks again, and a list then replaces the error.
        replies["get_vod_streams"] = """[{"stream_id":41,"name":"Late Show"}]"""
        // Only get_vod_streams is replaced, and the categories reply still fails, yet poster 41 is
        // expected.
        compose.onNodeWithText("Retry").performClick()
        showsPosters("vod", listOf(41))

        click("tab_series")
        waitFor("series_error")
        compose.onNodeWithText("Unable to load web series list").assertExists()
        replies["get_series"] = """[{"series_id":31,"name":"Harbor Nights"}]"""
        compose.onNodeWithText("Retry").performClick()
        showsPosters("series", listOf(31))
        // A detail that is not an object shows the detail's error.
        click("series_poster_31")
        waitFor("series_detail_error")
    }
}
