/*
 * Checks what the app sends to its servers and what error text it shows. This covers the startup
 * tracking pings, the headers AppHeaderInterceptor adds, and the scrubbing of error messages.
 * assertSigned recomputes the signature the API server expects and is shared by the first two
 * tests. Each test registers its own routes on AppServers, which tearDown shuts down. The
 * interceptor test also runs a second MockWebServer on loopback to stand in for a host that is not
 * the primary one.
 */
package com.example

import android.os.Build
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.example.data.AppHeaderInterceptor
import com.example.data.DeviceTracker
import com.example.data.XtreamRepository
import com.example.data.XtreamResult
import com.example.security.NetworkSecurityGuard
import com.example.security.SecurityVault
import java.io.IOException
import java.net.InetAddress
import java.net.URI
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The signed requests of the API server and the on-screen error text. */
@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val app get() = ApplicationProvider.getApplicationContext<StavoApplication>()
    private val servers = AppServers()

    @After fun tearDown() = servers.shutdown()

    /** What the API server checks: HMAC-SHA256 of "uid:time:path" with the settings' key. */
    private fun assertSigned(request: RecordedRequest, path: String) {
        // The header is required: !! fails the test if it is absent.
        val uid = request.getHeader("X-App-UID")!!
        // toByteArray encodes in UTF-8, for both the key and the message.
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(BuildConfig.SIGNING_KEY.toByteArray(), "HmacSHA256")) }
        // Signs the path without its query: the interceptor test sends ?page=2 but checks against
        // /api/matches alone.
        val expected = mac.doFinal("$uid:${request.getHeader("X-Request-Time")}:$path".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertEquals(expected, request.getHeader("X-App-Signature"))
    }

    @Test
    fun launchPostsSignedStartupPingToBothTrackEndpointsOnce() {
        servers.json("/api/track", "{}").json("/api/admin/track", "{}").start()
        // The process-wide ping may have run before this test: let it end, then start afresh.
        runUntil { !DeviceTracker.isTrackingInProgress.get() }
        // Reset so the wait below sees this launch's ping and not an earlier one.
        DeviceTracker.isTrackedSuccessfully.set(false)
        // Drops requests recorded before this point, so single() below counts only this launch.
        servers.requests.clear()
        goOnline(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            // Waits for both success and the end of the attempt, so no ping is still in flight
            // when the requests are read.
            runUntil { DeviceTracker.isTrackedSuccessfully.get() && !DeviceTracker.isTrackingInProgress.get() }
        }
        // single() asserts that each endpoint got exactly one ping.
        val pings = listOf("/api/track", "/api/admin/track").map { servers.requestsTo(it).single() }
        val uid = pings[0].getHeader("X-App-UID")!!
        assertFalse(uid.isBlank())
        // Both pings carry the same uid in the header and the body, and each is signed over its
        // own path.
        for ((ping, path) in pings.zip(listOf("/api/track", "/api/admin/track"))) {
            assertEquals("POST", ping.method)
            assertEquals(uid, ping.getHeader("X-App-UID"))
            assertEquals(DeviceTracker.getAppVersion(app), ping.getHeader("X-App-Version"))
            assertEquals("Android ${Build.VERSION.RELEASE}", ping.getHeader("X-Device-OS"))
            for (h in listOf("X-Device-Info", "X-Device-Brand", "X-Device-Model")) assertFalse(ping.getHeader(h).isNullOrBlank())
            assertSigned(ping, path)
            assertEquals(uid, JSONObject(ping.body.readUtf8()).getString("uid"))
        }
        // A call after success must start no new ping: the in-progress flag is false straight
        // away.
        DeviceTracker.trackStartup(app)
        assertFalse(DeviceTracker.isTrackingInProgress.get())
        // Gives any stray ping time to arrive before the track requests are counted.
        Thread.sleep(300)
        assertEquals(2, servers.requests.count { "track" in it.path!! })
    }

    @Test
    fun headerInterceptorSignsOnlyPrimaryHostAndKeepsCallerHeaders() {
        servers.json("/api/matches", "[]").start()
        // Port 0 takes a free port; the one enqueued response answers the single request sent
        // there.
        val other = MockWebServer().apply { enqueue(MockResponse()); start(InetAddress.getByName("127.0.0.1"), 0) }
        try {
            val client = OkHttpClient.Builder().addInterceptor(AppHeaderInterceptor(app)).build()
            // The caller sets Accept and User-Agent itself, and adds a query that must not change
            // what is signed.
            client.newCall(
                Request.Builder().url(SecurityVault.getMatchesEndpoint() + "?page=2")
                    .header("Accept", "text/plain").header("User-Agent", "Caller/1.0").build()
            ).execute().close()
            client.newCall(Request.Builder().url(other.url("/logo.png")).build()).execute().close()

            val primary = servers.requestsTo("/api/matches").single()
            assertSigned(primary, "/api/matches")
            assertEquals("text/plain", primary.getHeader("Accept"))
            assertEquals("Caller/1.0", primary.getHeader("User-Agent"))
            // The other host still gets the uid and the default Accept and User-Agent, but no time
            // or signature.
            val elsewhere = other.takeRequest()
            assertEquals(DeviceTracker.getPersistentUid(app), elsewhere.getHeader("X-App-UID"))
            assertNull(elsewhere.getHeader("X-Request-Time"))
            assertNull(elsewhere.getHeader("X-App-Signature"))
            assertEquals("application/json", elsewhere.getHeader("Accept"))
            assertEquals(DeviceTracker.getUserAgent(), elsewhere.getHeader("User-Agent"))
        } finally {
            other.shutdown()
        }
    }

    @Test
    fun sanitizeErrorMessageDropsMediaAccountAndHost() {
        val password = SecurityVault.xtreamPassword
        val host = URI(SecurityVault.xtreamBaseUrl).host
        // A media API request that fails on the wire: its message must not reach the screen raw.
        servers.route("${SecurityVault.xtreamApiPath}?action=get_vod_categories") {
            // Drops the connection at once, so the request fails before any response.
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        }.start()
        val repository = XtreamRepository()
        // The cast fails the test unless the repository returns an error result instead of
        // throwing.
        val failed = runBlocking { repository.getVodCategories(forceRefresh = true) } as XtreamResult.Error
        assertFalse(failed.message.isBlank() || host in failed.message)

        // A media API URL as the repository builds it, placed into the message below.
        val url = repository.buildApiUrl("get_vod_streams", "category_id=3")
        val shown = NetworkSecurityGuard.sanitizeErrorMessage(
            IOException("HTTP 502 from $url (login ${SecurityVault.xtreamUsername}:$password at $host)"), "fallback"
        )
        // Every 4-character window of the password is checked, so no part of it may survive; a
        // password under 4 characters gives no windows. The username, the host and any password=
        // key must be gone too.
        for (secret in password.windowed(4) + listOf(SecurityVault.xtreamUsername, host, "password=")) assertFalse(shown, secret in shown)
        // The prefix before the URL is kept.
        assertTrue(shown, shown.startsWith("HTTP 502 from"))
        // When nothing but the URL remains, or the exception has no message, the fallback is
        // returned.
        assertEquals("fallback", NetworkSecurityGuard.sanitizeErrorMessage(IOException(url), "fallback"))
        assertEquals("fallback", NetworkSecurityGuard.sanitizeErrorMessage(IOException(), "fallback"))
    }
}
