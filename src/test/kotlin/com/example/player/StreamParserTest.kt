package com.example.player

import com.example.data.StreamServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StreamParserTest {
    private val kid = "3f2a1b0c4d5e6f708192a3b4c5d6e7f8"
    private val key = "0a1b2c3d4e5f60718293a4b5c6d7e8f9"

    @Test
    fun headersClearKeyAndMimeRules() {
        // Headers: aliases, decoded values, '=' kept in values, Origin derived from Referer.
        val full = StreamParser.parse(" https://cdn.tv/live/a.m3u8?|Referer=https://site.tv:8443/watch/&ua=Agent%2F2;cookie=s=1|Authorization=Bearer ab==|$kid:$key ")!!
        assertEquals("https://cdn.tv/live/a.m3u8", full.mediaUrl)
        assertEquals(
            mapOf(
                "Accept" to "*/*", "User-Agent" to "Agent/2", "Referer" to "https://site.tv:8443/watch/",
                "Cookie" to "s=1", "Authorization" to "Bearer ab==", "Origin" to "https://site.tv:8443"
            ),
            full.headers
        )
        // Referer from Origin; both from the media URL (port kept, 443 dropped) with the default agent.
        assertEquals("https://o.tv/", StreamParser.parse("http://h.tv/v.mp4|Origin=https://o.tv/")!!.headers["Referer"])
        val bare = StreamParser.parse("http://h.tv:8080/x.mpd?")!!
        assertEquals("http://h.tv:8080/x.mpd", bare.mediaUrl)
        assertEquals(listOf("http://h.tv:8080", "http://h.tv:8080/", StreamParser.DEFAULT_USER_AGENT), listOf("Origin", "Referer", "User-Agent").map { bare.headers[it] })
        assertEquals("https://h.tv", StreamParser.parse("https://h.tv:443/x.m3u8")!!.headers["Origin"])
        // Rejected candidates.
        listOf("", "ftp://h.tv/x.m3u8", "http://localhost:8080/x.m3u8", "http://127.0.0.1/x.m3u8", "http://h.tv/no_link.m3u8|Referer=x")
            .forEach { assertNull(it, StreamParser.parse(it)) }

        // ClearKey: a kid:key part, alone or among pairs, and its JWK in unpadded base64url.
        assertEquals(ClearKeyInfo(kid, key), full.clearKey)
        assertEquals(ClearKeyInfo(kid, key), StreamParser.parse("https://h.tv/x.mpd|Referer=https://r.tv/&$kid:$key")!!.clearKey)
        assertNull(bare.clearKey)
        val jwk = """{"keys":[{"kty":"oct","k":"ChssPU5fYHGCk6S1xtfo-Q","kid":"PyobDE1eb3CBkqO0xdbn-A"}],"type":"temporary"}"""
        assertEquals(jwk, full.clearKey!!.toJwkJson())
        assertEquals(jwk, ClearKeyInfo("3f2a1b0c-4d5e-6f70-8192-a3b4c5d6e7f8", key).toJwkJson())

        // Mime type from the path, or from an .m3u8/.mpd anywhere in the URL; unknown is null.
        assertEquals("application/x-mpegURL", full.mimeType)
        assertEquals("application/dash+xml", bare.mimeType)
        assertEquals("application/dash+xml", StreamParser.inferMimeType("https://h.tv/X.MPD#t=1"))
        assertEquals("application/x-mpegURL", StreamParser.inferMimeType("https://h.tv/play?src=a.m3u8"))
        assertNull(StreamParser.inferMimeType("https://h.tv/movie/7.mp4"))
    }

    @Test
    fun resolverPassesOverFailedServers() = runBlocking {
        val servers = listOf(StreamServer("A", "https://a.tv/x.m3u8"), StreamServer("B", "https://b.tv/x.m3u8"))
        with(StreamResolver.resolvePlayableStream(servers, 0, setOf(0))!!) {
            assertEquals(listOf(1, "https://b.tv/x.m3u8", true), listOf(selectedServerIndex, resolvedUrl, isFallback))
        }
        // With every server failed, the preferred one is tried again.
        assertEquals(0, StreamResolver.resolvePlayableStream(servers, 0, setOf(0, 1))!!.selectedServerIndex)
    }
}
