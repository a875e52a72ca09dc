/*
 * Checks the repository's companion parsers on fixed inputs: parseMatchesResponse turns a root
 * array, or an object holding matches under "data" or "events", into matches and categories, and
 * parseStartTimeMillis reads epochs and date-time text. Each match's state is judged against a
 * fixed now, so upcoming and ended results do not depend on the clock.
 */
package com.example.data

import com.example.data.StavoRepository.Companion.parseMatchesResponse
import com.example.data.StavoRepository.Companion.parseStartTimeMillis
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The feed shapes and time formats that Home's sections, counts and streams rest on. */
@RunWith(RobolectricTestRunner::class)
class StavoRepositoryParsingTest {
    /**
     * The first match's timestamp is this instant in seconds plus 3600. That puts it one hour
     * ahead, which is why it is expected as UPCOMING.
     */
    private val now = Instant.parse("2024-05-01T12:00:00Z").toEpochMilli()

    @Test
    fun parseMatchesResponseFollowsKeyFallbacks() {
        // Blank input gives an empty match list, not an error.
        assertTrue(parseMatchesResponse("  ").matches.isEmpty())

        // A root array with other key names; hidden, inactive and non-object entries are skipped.
        val array = parseMatchesResponse(
            """[{"match_id":"a","sport":"Tennis","home_team":"X","away_team":"Y","timestamp":${now / 1000 + 3600},
                "link2":"https://s.example/2.m3u8","link1":"http://localhost/1.m3u8","link3":"https://s.example/2.m3u8",
                "link2_name":"Two"},
               {"id":"h","visible":false},{"id":"i","is_active":"0"},"text",{"team_a":"P","is_active":2}]""",
            subscribedIds = setOf("a"), nowMillis = now
        ).matches
        // The entry with no id is expected as "m-4", its index in the raw array. The count
        // includes the hidden and inactive objects and the "text" entry.
        assertEquals(listOf("a", "m-4"), array.map { it.id })
        with(array[0]) {
            assertEquals(listOf("Tennis", "X", "Y", "UPCOMING"), listOf(category, team1Name, team2Name, status))
            assertTrue(isUpcoming && isNotificationSubscribed)
            // The localhost link1 is dropped and link3 repeats link2's URL, so one server remains,
            // named by link2_name.
            assertEquals(listOf(StreamServer("Two", "https://s.example/2.m3u8")), servers)
        }
        with(array[1]) {
            // With no category, away team or start time, the entry takes the defaults "Others" and
            // "Team 2" and is expected as ended.
            assertEquals(listOf("Others", "P", "Team 2", "ENDED"), listOf(category, team1Name, team2Name, status))
            assertTrue(isEnded && isHot)
        }

        // Matches and categories nested under "data"; an ended status wins over is_live.
        val nested = parseMatchesResponse(
            """{"data":{"matches":[{"id":"n","category":"Ice  Hockey","status":"FT","is_live":true,"date":"2024-05-01","time":"10:00",
                "streams":[{"url":"https://s.example/a.m3u8","auth_keys":"k1:k2"},{"url":"https://s.example/a.m3u8?|k1:k2"},
                "https://s.example/b.mpd"]}],
                "categories":[{"name":"Cricket","total_events":4},{"name":"Darts","total_events":0},{"name":" ice hockey ","total_events":9}]}}""",
            nowMillis = now
        )
        // The category " ice hockey " claims 9 events, but one match falls in it, so its expected
        // count is 1. The match's "Ice  Hockey" still meets it once case and spacing are evened
        // out. Darts, at 0, is dropped, while Cricket has no matches and keeps its 4.
        with(nested.matches.single()) {
            assertFalse(isLive || isUpcoming)
            // A date and time with no zone are read as UTC.
            assertEquals(Instant.parse("2024-05-01T10:00:00Z").toEpochMilli(), startTimeEpochMillis)
            // The first two streams give the same URL once auth_keys is joined after "|" and the
            // "?" before "|" is dropped, so they count once. Names follow position.
            assertEquals(
                listOf(StreamServer("Server 1", "https://s.example/a.m3u8|k1:k2"), StreamServer("Server 2", "https://s.example/b.mpd")),
                servers
            )
        }
        // API categories first, counted from the matches when any fall in them; empty ones dropped.
        assertEquals(listOf("cricket" to 4, "ice hockey" to 1), nested.categories.map { it.key to it.totalEvents })

        // "events" as the list key, and a live status without streams.
        val events = parseMatchesResponse("""{"events":[{"id":"e","status":"2H","elapsed":"70'"}]}""", nowMillis = now)
        // Status 2H counts as live, elapsed becomes the time label, and with no streams the match
        // is not hot.
        with(events.matches.single()) { assertTrue(isLive && !isHot); assertEquals("70'", formattedTimeLabel) }
    }

    @Test
    fun parseStartTimeMillisReadsEpochsAndFormats() {
        val at = Instant.parse("2024-05-01T18:30:00Z").toEpochMilli()
        // The third argument takes an epoch in either milliseconds or seconds, and both give 18:30
        // UTC.
        assertEquals(at, parseStartTimeMillis("", "", at))
        assertEquals(at, parseStartTimeMillis("", "", at / 1000))
        // An all-digit time string is taken as epoch seconds.
        assertEquals(at, parseStartTimeMillis("", "${at / 1000}", 0))
        // Date-time text with no offset is read as UTC.
        assertEquals(at, parseStartTimeMillis("", "2024-05-01 18:30:00", 0))
        assertEquals(at, parseStartTimeMillis("", "2024-05-01T18:30:00Z", 0))
        // The offset is applied, so 20:30+02:00 is the same instant as 18:30Z.
        assertEquals(at, parseStartTimeMillis("", "2024-05-01T20:30:00+02:00", 0))
        assertEquals(at, parseStartTimeMillis("2024-05-01", "18:30", 0))
        // 01/05/2024 is expected as May 1, so slashed dates read day first.
        assertEquals(at, parseStartTimeMillis("01/05/2024", "18:30", 0))
        // 6:30 PM is read on the 12-hour clock as 18:30.
        assertEquals(at, parseStartTimeMillis("2024-05-01", "6:30 PM", 0))
        val today = LocalDate.now(ZoneOffset.UTC)
        // A time with no date falls on today's UTC date.
        assertEquals(today.atTime(18, 30).toInstant(ZoneOffset.UTC).toEpochMilli(), parseStartTimeMillis("", "6:30 PM", 0))
        // Text that matches no form gives 0.
        assertEquals(0L, parseStartTimeMillis("", "soon", 0))
    }
}
