/*
 * Drives MainActivity under Robolectric against local servers to check which overlay shows at
 * launch and how each one closes. The servers always serve the match list, and can also serve the
 * legacy updates feed and the app config. Every UI test goes through launch. It starts the
 * servers, opens the activity and waits until the view model reports that splash and loading are
 * over. It then runs the test body and shuts the servers down even when the body throws. URLs the
 * app opens are read back from the shadow application's started intents. The last test calls the
 * companion parsers and compareVersions directly, with no activity.
 */
package com.example

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.example.data.AppConfigService.Companion.compareVersions
import com.example.data.AppConfigService.Companion.parseAppConfigJson
import com.example.data.AppConfigService.Companion.parseLegacyUpdatesJson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The update sheet, the announcement and the app config notice, started at MainActivity. */
@RunWith(RobolectricTestRunner::class)
class OverlaysTest {
    /**
     * An empty rule composes nothing itself: it attaches to whatever activity ActivityScenario
     * launches, so each test's launch supplies the content.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A getter, so each use reads the current application context instead of one captured when the
     * test instance was built.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()


    /**
     * onNodeWithTag fails the click unless exactly one node carries the tag.
     */
    private fun click(tag: String) = compose.onNodeWithTag(tag).performClick()

    /** Serves the given updates feed and app config (404 when null), launches the app past the splash. */
    private fun launch(updates: String? = null, config: String? = null, block: (MainActivity) -> Unit) {
        // Runs before the servers and the activity start, so whatever it sets is in place when
        // MainActivity first runs.
        goOnline(app)
        // The match list is always empty, so home loads with no cards and only the overlays differ
        // between tests.
        val servers = AppServers().json("/api/matches", """{"matches":[]}""")
        // Routes are added only for the feeds that are given; a feed left out gets the 404 named
        // in the doc above.
        updates?.let { servers.json("/api/updates", it) }
        config?.let { servers.json("/api/app-config", it) }
        // Started only after every route is registered, so the app's first requests already find
        // them.
        servers.start()
        try {
            // use closes the scenario when the block ends, even on failure, before the finally
            // shuts the servers down.
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                lateinit var activity: MainActivity
                scenario.onActivity { activity = it }
                // A lambda, so each call reads the current state rather than a snapshot taken on
                // this line.
                val state = { viewModelOf(activity).uiState.value }
                // All three flags are checked so the block never runs while the splash is still
                // fading out or the feed is still loading.
                runUntil { !state().isSplashActive && !state().isSplashFading && !state().isLoading }
                block(activity)
            }
        } finally {
            servers.shutdown()
        }
    }

    /**
     * Drains the shadow's queue of started activities and returns the data of the first
     * ACTION_VIEW intent, or null if there is none; intents ahead of it are consumed.
     */
    private fun startedViewUrl(): String? =
        generateSequence { shadowOf(app).nextStartedActivity }
            .firstOrNull { it.action == Intent.ACTION_VIEW }?.dataString

    /**
     * Legacy-feed JSON with one active announcement; only the cancelable flag differs between the
     * two calls below.
     */
    private fun announcement(cancelable: Boolean) = """{"has_active_dialog":true,"dialog":{"title":"Weekend",
        "message":"All matches in HD","button_url":"https://example.org/weekend","cancelable":$cancelable}}"""

    /**
     * An app-config notice with enabled set; the parser checks at the end of this file show that a
     * dialog without it gives no notice.
     */
    private val notice = """{"dialog":{"enabled":true,"title":"Service notice","message":"Server 2 is down"}}"""

    @Test
    fun forcedLegacyUpdateShowsAtLaunchAndStaysAfterDismiss() = launch(
        updates = """{"has_active_update":true,"app_update":{"version_name":"3.0","version_code":30,
            "download_url":"https://example.org/app.apk","force_update":true}}"""
    ) { activity ->
        runUntil { compose.has("update_sheet") }
        // A forced update shows the forced notice and offers no later button.
        compose.onNodeWithTag("update_forced_notice").assertExists()
        compose.onNodeWithTag("update_later_button").assertDoesNotExist()
        // Neither a back press nor a direct dismissUpdateSheet call may close a forced sheet;
        // waitForIdle lets any recomposition land before the check.
        Espresso.pressBack()
        viewModelOf(activity).dismissUpdateSheet()
        compose.waitForIdle()
        assertTrue(compose.has("update_sheet"))
        // Download opens the feed's download_url as an ACTION_VIEW intent.
        click("update_download_button")
        assertEquals("https://example.org/app.apk", startedViewUrl())
    }

    @Test
    fun optionalAppConfigUpdateOpensFromHeaderAndClosesOnDismiss() = launch(
        config = """{"latest_version":"9.0","min_version":"1.0","update_url":"https://example.org/app.apk"}"""
    ) {
        // An optional update does not open at launch; only the header button opens it.
        assertFalse(compose.has("update_sheet"))
        click("header_update_button")
        // The later button exists only for an optional update, so waiting for it also waits for
        // the sheet's content.
        runUntil { compose.has("update_later_button") }
        compose.onNodeWithTag("update_forced_notice").assertDoesNotExist()
        click("update_later_button")
        runUntil { !compose.has("update_sheet") }
    }

    @Test
    fun announcementShowsAtLaunchOpensItsUrlAndCancelCloses() {
        // A cancelable one closes on cancel; the config notice waits while it shows.
        launch(updates = announcement(cancelable = true), config = notice) {
            // The announcement shows first, and the app config notice stays hidden while it is up.
            runUntil { compose.has("announcement_dialog") }
            assertFalse(compose.has("app_config_dialog"))
            click("announcement_cancel_button")
            runUntil { !compose.has("announcement_dialog") }
        }
        // A non-cancelable one opens its URL and stays, with no cancel button.
        launch(updates = announcement(cancelable = false)) {
            runUntil { compose.has("announcement_dialog") }
            // cancelable false hides the cancel button.
            compose.onNodeWithTag("announcement_cancel_button").assertDoesNotExist()
            click("announcement_button")
            assertEquals("https://example.org/weekend", startedViewUrl())
            // Opening the URL leaves a non-cancelable announcement on screen.
            assertTrue(compose.has("announcement_dialog"))
        }
    }

    @Test
    fun appConfigNoticeShowsWithoutAnnouncementAndDismissCloses() = launch(config = notice) {
        // With no updates feed served, the notice shows on its own.
        runUntil { compose.has("app_config_dialog") }
        click("app_config_dismiss_button")
        runUntil { !compose.has("app_config_dialog") }
    }

    @Test
    fun updatesConfigAndVersionRules() {
        // Legacy feed: an entry not newer than 2.3 by both code and name is dropped; a code above 23
        // is offered; an inactive flag, a missing URL or a blank message yields nothing.
        fun update(name: String, code: Int, extra: String = "") = parseLegacyUpdatesJson(
            """{"has_active_update":true,"app_update":{"version_name":"$name","version_code":$code,
            "download_url":"https://x/a.apk"$extra}}"""
        ).appUpdate
        // Name 2.2 with code 20 is older than 2.3 and 23 on both counts, and 2.3 with 23 is equal,
        // so both entries are dropped.
        assertNull(update("2.2", 20))
        assertNull(update("2.3", 23))
        // Code 0 is not above 23, but name 2.4 is newer than 2.3, so the entry is kept: being
        // newer by either measure is enough.
        assertEquals("2.4", update("2.4", 0)?.versionName)
        // Code 30 is above 23, so name 2.2 still qualifies, and force_update carries over.
        assertTrue(update("2.2", 30, ""","force_update":true""")!!.forceUpdate)
        // is_active false drops an entry that is otherwise newer.
        assertNull(update("2.4", 30, ""","is_active":false"""))
        // Without has_active_update nothing is offered; in the next line, without download_url,
        // nothing is offered either.
        assertNull(parseLegacyUpdatesJson("""{"app_update":{"version_code":30,"download_url":"u"}}""").appUpdate)
        assertNull(parseLegacyUpdatesJson("""{"has_active_update":true,"app_update":{"version_code":30}}""").appUpdate)
        // A message of only whitespace counts as blank.
        assertNull(parseLegacyUpdatesJson("""{"has_active_dialog":true,"dialog":{"message":" "}}""").announcement)
        val a = parseLegacyUpdatesJson("""{"has_active_dialog":true,"dialog":{"message":"m"}}""").announcement!!
        // A dialog that gives only its message is filled with these defaults.
        assertEquals(listOf("Notice", "OK", "Cancel", true), listOf(a.title, a.buttonText, a.cancelText, a.cancelable))
        // A top-level array is not an object, so the parser yields neither item and does not
        // throw.
        assertEquals(null to null, parseLegacyUpdatesJson("[1]").let { it.appUpdate to it.announcement })

        // App config: below latest with a URL is optional; below min or forced is forced; no URL is none.
        fun config(json: String) = parseAppConfigJson(json, currentVersion = "2.3")
        // Holds key and value with their quotes so the pair can be spliced into the JSON below.
        val url = """"update_url":"https://x/a.apk""""
        // Latest 2.4 is above current 2.3 and a URL is present, so the update is optional.
        config("""{"latest_version":"2.4",$url}""")!!.let { assertTrue(it.isOptionalUpdate && !it.isForceUpdate) }
        // Min 2.4 is above current 2.3, which forces the update.
        assertTrue(config("""{"latest_version":"2.4","min_version":"2.4",$url}""")!!.isForceUpdate)
        assertTrue(config("""{"latest_version":"2.4","force_update":true,$url}""")!!.isForceUpdate)
        // Without update_url neither flag is set, even where the min version would force.
        config("""{"latest_version":"2.4","min_version":"2.4"}""")!!.let { assertFalse(it.isOptionalUpdate || it.isForceUpdate) }
        // A latest version equal to the current one is no update.
        config("""{"latest_version":"2.3",$url}""")!!.let { assertFalse(it.isOptionalUpdate || it.isForceUpdate) }
        // An object carrying ok false and text that is not JSON both yield null.
        assertNull(config("""{"ok":false}"""))
        assertNull(config("not json"))
        // A dialog without enabled true gives no notice; with it, the dismiss text defaults to
        // Later.
        assertNull(config("""{"dialog":{"message":"m"}}""")!!.notice)
        assertEquals("Later", config("""{"dialog":{"enabled":true,"message":"m"}}""")!!.notice!!.dismissText)

        // Versions: digits per segment, missing segments are 0, a leading "v" is ignored.
        assertEquals(0, compareVersions("v2.3", "2.3.0"))
        // Only a segment's digits count, so 3-beta compares as 3.
        assertEquals(0, compareVersions("2.3-beta", "2.3"))
        // Segments compare as numbers, so 10 beats 9, where a string comparison would not.
        assertTrue(compareVersions("1.10", "1.9") > 0)
        // The missing segment counts as 0, and 0 is below 1.
        assertTrue(compareVersions("2.3", "2.3.1") < 0)
    }
}
