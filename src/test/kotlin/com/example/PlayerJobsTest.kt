/*
 * Checks the full-screen player end to end. Each UI test serves a match feed and any stream or
 * movie routes from AppServers, launches MainActivity and taps through Compose. It then asserts on
 * the requests the player sent and the text it shows. The servers and the scenario are class
 * fields, so tearDown closes them after every test whatever its outcome. waitFor idles Compose on
 * each poll because player state reaches the screen only through recomposition. The last test
 * builds FullScreenPlayerListener directly with its own ExoPlayer and track selector and feeds it
 * errors with no activity.
 */
package com.example

import android.content.Context
import android.os.Looper
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.StavoRepository
import com.example.ui.screens.FullScreenPlayerListener
import com.example.viewmodel.StavoViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The full-screen player, from a tap in the app to the requests its player sends. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val servers = AppServers()
    /**
     * Stream URLs are built on this base, so the same servers that serve the feed also answer the
     * playlist routes.
     */
    private val base = BuildConfig.API_BASE_URL
    /**
     * Set only once launch runs, hence the isInitialized check in tearDown.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: StavoViewModel

    // A live HLS playlist with no segments yet: the player keeps waiting without an error.
    private val emptyLive = { MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:60\n#EXT-X-MEDIA-SEQUENCE:0\n") }

    @After fun tearDown() {
        // A test that fails before launch never sets the scenario; the check keeps tearDown from
        // throwing over the real failure.
        if (::scenario.isInitialized) scenario.close()
        servers.shutdown()
    }

    /**
     * One-match feed JSON; streams is inserted raw, so an empty string gives an empty array.
     */
    private fun feed(id: String, status: String, streams: String) =
        """{"matches":[{"id":"$id","category":"Football","league_name":"Cup","team1_name":"Reds","team2_name":"Blues","status":"$status","streams":[$streams]}]}"""

    private fun stream(label: String, url: String) = """{"label":"$label","url":"$url"}"""

    /**
     * The servers start before the activity so the first feed request is answered, and launch
     * returns only after splash, fade and loading are all over.
     */
    private fun launch(feed: String) {
        servers.json("/api/matches", feed).start()
        goOnline(ApplicationProvider.getApplicationContext())
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = viewModelOf(it) }
        runUntil { vm.uiState.value.let { !it.isSplashActive && !it.isSplashFading && !it.isLoading } }
    }

    // The compose clock moves with the test's waits only: let it compose between looper steps.
    private fun waitFor(timeoutMs: Long = 20_000, done: () -> Boolean) = runUntil(timeoutMs) { compose.waitForIdle(); done() }
    /**
     * substring = true, so a status that holds this text among other words still counts.
     */
    private fun shownText(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits for the tag first, since the node may only appear after a later recomposition.
     */
    private fun click(tag: String) {
        waitFor { compose.has(tag) }
        compose.onNodeWithTag(tag).performClick()
    }

    @Test
    fun liveMatchRequestsFirstServerWithPipeHeadersThenChosenServerAndCloses() {
        // Both streams answer with the waiting live playlist, so switching servers is the only
        // change the test makes.
        servers.route("/one.m3u8", emptyLive).route("/two.m3u8", emptyLive)
        // The first URL carries extras after a pipe: a Referer and a percent-encoded ua. The
        // assertions below expect them sent as headers and not as part of the path.
        launch(feed("live1", "Live", stream("One", "$base/one.m3u8|Referer=$base/watch/&ua=TestAgent%2F1") + "," + stream("Two", "$base/two.m3u8")))
        click("match_card_live1")
        waitFor { servers.requestsTo("/one.m3u8").isNotEmpty() }

        val first = servers.requestsTo("/one.m3u8").first()
        // The Referer comes from the pipe, the User-Agent is ua decoded (%2F becomes /), and the
        // Origin equals the base URL.
        assertEquals("$base/watch/", first.getHeader("Referer"))
        assertEquals("TestAgent/1", first.getHeader("User-Agent"))
        assertEquals(base, first.getHeader("Origin"))
        compose.onNodeWithTag("playerServer_0").assertTextEquals("One").assertIsSelected()
        compose.onNodeWithTag("playerServer_1").assertTextEquals("Two")

        click("playerServer_1")
        waitFor { servers.requestsTo("/two.m3u8").isNotEmpty() }
        compose.onNodeWithTag("playerServer_1").assertIsSelected()
        // The second stream has no pipe extras, yet its request still carries a Referer: the base
        // URL with a trailing slash.
        assertEquals("$base/", servers.requestsTo("/two.m3u8").first().getHeader("Referer"))

        click("playerClose")
        // Closing returns to the list and clears the active match in the view model.
        waitFor { !compose.has("fullScreenPlayer") && compose.has("match_card_live1") }
        assertEquals(null, vm.uiState.value.activeWatchingMatch)
    }

    @Test
    fun forbiddenLiveServerSwitchesToNextAndTheLastShowsFinalError() {
        val forbidden = { MockResponse().setResponseCode(403) }
        servers.route("/a.m3u8", forbidden).route("/b.m3u8", forbidden)
        launch(feed("live2", "Live", stream("A", "$base/a.m3u8") + "," + stream("B", "$base/b.m3u8")))
        click("match_card_live2")

        // Up to 60 s is allowed: the player tries A, moves to B, and shows this text only after B
        // fails too.
        waitFor(60_000) { shownText("Stream restricted (HTTP 403) on all available servers") }
        // The selection stays on the last server tried, index 1.
        assertEquals(1, vm.uiState.value.selectedServerIndex)
        assertTrue(servers.requestsTo("/a.m3u8").isNotEmpty() && servers.requestsTo("/b.m3u8").isNotEmpty())
        compose.onNodeWithTag("playerRetry").assertExists()
    }

    @Test
    fun movieNotFoundShowsHttp404() {
        val api = BuildConfig.XTREAM_API_PATH
        // The VOD list is served under the Xtream API path. The movie file has no route, so its
        // request is expected to fail with 404.
        servers.json("$api?action=get_vod_streams", """[{"stream_id":7,"name":"Film","category_id":"1","container_extension":"mp4"}]""")
        launch(feed("live3", "Live", stream("One", "$base/one.m3u8")))
        click("tab_movies")
        click("vod_poster_7")
        click("movie_play")

        waitFor(60_000) { shownText("Unable to play video (HTTP 404)") }
        // The movie is requested at /movie/username/password/stream id.container extension, here
        // 7.mp4.
        val moviePath = "/movie/${BuildConfig.XTREAM_USERNAME}/${BuildConfig.XTREAM_PASSWORD}/7.mp4"
        assertTrue(servers.requestsTo(moviePath).isNotEmpty())
    }

    @Test
    fun upcomingMatchWithoutStreamsShowsKickoffHintAndNoPlayer() {
        launch(feed("up1", "Upcoming", ""))
        click("match_card_up1")
        waitFor { shownText("Stream will be available at kickoff") }
        // Tapping an upcoming match with no streams only shows the hint: no player opens and no
        // match becomes active.
        assertTrue(!compose.has("fullScreenPlayer"))
        assertEquals(null, vm.uiState.value.activeWatchingMatch)
    }

    @Test
    fun decoderErrorsCapToHdOnceThenUseUpTheReloads() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val selector = DefaultTrackSelector(context)
        val player = ExoPlayer.Builder(context).setTrackSelector(selector).build()
        // The streams entry here is a bare URL string, not a label and url object.
        val match = StavoRepository.parseMatchesResponse("""{"matches":[{"id":"d","status":"Live","streams":["$base/d.m3u8"]}]}""").matches.single()
        val hasError = mutableStateOf(false)
        val status = mutableStateOf("")
        // The listener's reloads run in this scope; the test cancels it afterwards so no reload
        // outlives the test.
        val reloads = CoroutineScope(Job())
        val listener = FullScreenPlayerListener(
            mutableStateOf(true), status, hasError, mutableIntStateOf(0), {}, mutableStateOf(""), mutableStateOf(emptyList()),
            mutableStateOf("auto"), selector, player, false, 0, match, {}, mutableStateOf(null), reloads,
            mutableStateOf(true), mutableStateOf(emptySet())
        )
        // The first decoder error caps playback to HD; later ones use up the reloads, then end.
        val decoding = PlaybackException("decoder", null, PlaybackException.ERROR_CODE_DECODING_FAILED)
        // Errors are fed straight to the listener on the test thread, not raised by the player.
        repeat(4) { listener.onPlayerError(decoding) }
        reloads.cancel()
        player.release()
        // Compose applies these state writes from the main looper: let it run before the next test.
        shadowOf(Looper.getMainLooper()).idle()
        // The HD cap shows as a maximum video height of 720.
        assertEquals(720, selector.parameters.maxVideoHeight)
        assertTrue(hasError.value)
        // Once the reloads are used up, the final status is set and hasError stays true.
        assertEquals("Live stream unavailable across all servers", status.value)
    }
}
