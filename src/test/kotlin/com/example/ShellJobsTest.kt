/*
 * Drives MainActivity through its shell: the splash, the reminder alarm and its notification, the
 * offline screen and back navigation. setUp starts servers with one fixed feed before each test.
 * Each test then decides whether to call goOnline before launching, which is what sets the offline
 * test apart. launch only opens the activity and takes the view model, and awaitHome waits for the
 * splash to end and the live card to appear. kickoff is fixed when the test instance is built, so
 * the feed and the alarm check share one value.
 */
package com.example

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.example.data.StavoPreferences
import com.example.viewmodel.StavoViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The app shell's jobs, started at MainActivity against the API server of the settings. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Two hours ahead, in milliseconds, read once so the feed and the alarm assertion use the same
     * value.
     */
    private val kickoff = System.currentTimeMillis() + 2 * 3600_000L
    private lateinit var servers: AppServers
    private lateinit var scenario: ActivityScenario<MainActivity>
    private lateinit var vm: StavoViewModel

    // A live match, one upcoming in two hours and one whose kickoff is a few seconds away.
    private val feed = """{"matches":[
      {"id":"live1","category":"Football","league_name":"Demo Cup","team1_name":"Red Lions","team2_name":"Blue Hawks","status":"Live"},
      {"id":"up1","category":"Football","league_name":"Demo Cup","team1_name":"Orange Tigers","team2_name":"Grey Wolves",
       "status":"Upcoming","start_timestamp":$kickoff,"streams":[{"label":"HD","url":"http://stream.invalid/up1.m3u8"}]},
      {"id":"up2","category":"Tennis","team1_name":"A. Server","team2_name":"B. Volley","status":"Upcoming",
       "start_timestamp":${System.currentTimeMillis() + 3000}}]}"""

    @Before fun setUp() {
        // Started before every test; no test adds routes, so this feed is the only thing served.
        servers = AppServers().json("/api/matches", feed).start()
    }

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        servers.shutdown()
    }

    /**
     * Does not wait; each test waits for the state it needs.
     */
    private fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
        scenario.onActivity { vm = viewModelOf(it) }
    }


    /**
     * Ready once the splash and its fade are over and the live card is on screen.
     */
    private fun awaitHome() = runUntil {
        !vm.uiState.value.isSplashActive && !vm.uiState.value.isSplashFading && compose.has("match_card_live1")
    }

    @Test
    fun splashGivesWayToHome() {
        goOnline(app)
        launch()
        // Checked right after launch, before any wait.
        assertTrue(compose.has("splashScreen"))
        runUntil { vm.uiState.value.allMatches.isNotEmpty() }
        // The feed is in, but the splash holds its minimum time.
        assertTrue(vm.uiState.value.isSplashActive)
        assertTrue(compose.has("splashScreen"))
        runUntil { !compose.has("splashScreen") }
        awaitHome()
        compose.onNodeWithTag("brand_logo").assertExists()
        compose.onNodeWithTag("match_card_live1").assertExists()
        compose.onNodeWithTag("tab_sports").assertIsSelected()
    }

    @Test
    fun reminderAlarmNotifiesAndOpensTheMatch() {
        // Notification permission is granted up front so the reminder can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        goOnline(app)
        launch()
        awaitHome()
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        fun toggle(id: String) {
            // Scrolls the toggle into view in the sections list before clicking; waitForIdle lets
            // the toggle's effect land before the checks.
            compose.onNodeWithTag("sectionsWrap").performScrollToNode(hasTestTag("reminder_toggle_$id"))
            compose.onNodeWithTag("reminder_toggle_$id").performClick()
            compose.waitForIdle()
        }

        toggle("up1")
        compose.onNodeWithTag("reminder_toggle_up1").assertIsOn()
        // The alarm is set exactly at kickoff.
        assertEquals(kickoff, alarms.scheduledAlarms.single().triggerAtTime)
        // Unsubscribing cancels the alarm.
        toggle("up1")
        compose.onNodeWithTag("reminder_toggle_up1").assertIsOff()
        assertTrue(alarms.scheduledAlarms.isEmpty())
        // A kickoff less than 5 s away is reminded a minute from now.
        val before = System.currentTimeMillis()
        toggle("up2")
        // The trigger lands 60 to 65 s after before; the extra 5 s absorbs the time spent
        // toggling.
        assertTrue(alarms.scheduledAlarms.single().triggerAtTime - before in 60_000L..65_000L)
        // Turned off again, so only up1's alarm exists when single() is used below.
        toggle("up2")

        toggle("up1")
        val alarm = alarms.scheduledAlarms.single()
        val nm = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        // Firing runs the alarm's intent; the check then waits for the notification to be posted.
        alarms.fireAlarm(alarm)
        runUntil { nm.allNotifications.isNotEmpty() }
        val notification = nm.allNotifications.single()
        // The title is a fixed prefix plus the league, and the text begins with the two team
        // names.
        assertEquals("MATCH KICKOFF: Demo Cup", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("Orange Tigers vs Grey Wolves"))
        // Firing also logs the reminder for the match in preferences.
        assertEquals("up1", StavoPreferences(app).getReminderLogs().single().matchId)

        // Tapping it brings MainActivity back with the match id, and the match opens.
        notification.contentIntent.send()
        // The shadow records the started intent rather than delivering it, so the test hands it to
        // the live activity as a new intent.
        val started = shadowOf(app).nextStartedActivity
        assertEquals("up1", started.getStringExtra("extra_match_id"))
        scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, started) }
        // The match id in the intent makes that match active and opens the player.
        runUntil { vm.uiState.value.activeWatchingMatch?.id == "up1" && compose.has("fullScreenPlayer") }
    }

    @Test
    fun offlineLaunchShowsNoInternetAndRetryLoadsHome() {
        // There is no goOnline here, so the app starts offline and sends no feed request.
        launch()
        runUntil { compose.has("noInternetScreen") }
        assertTrue(servers.requestsTo("/api/matches").isEmpty())
        goOnline(app)
        // After going online, retry loads the feed and reaches home.
        compose.onNodeWithTag("retryButton").performClick()
        awaitHome()
        assertFalse(compose.has("noInternetScreen"))
    }

    @Test
    fun backFromMoviesReturnsToSports() {
        goOnline(app)
        launch()
        awaitHome()
        compose.onNodeWithTag("tab_movies").performClick()
        compose.onNodeWithTag("tab_movies").assertIsSelected()
        // A back press from Movies is taken by the app and returns to Sports.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        runUntil { compose.has("match_card_live1") }
        compose.onNodeWithTag("tab_sports").assertIsSelected()
        // From SPORTS the app takes no back press, so the system's back leaves.
        scenario.onActivity {
            assertFalse(it.onBackPressedDispatcher.hasEnabledCallbacks())
            it.onBackPressedDispatcher.onBackPressed()
            // isFinishing shows the activity is closing.
            assertTrue(it.isFinishing)
        }
    }
}
