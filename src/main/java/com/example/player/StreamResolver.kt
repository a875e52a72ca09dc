package com.example.player

import com.example.data.AppHeaderInterceptor
import com.example.data.StreamServer
import com.example.security.NetworkSecurityGuard
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object StreamResolver {
    private val probeClient = NetworkSecurityGuard.applyHardening(
        OkHttpClient.Builder()
            .connectTimeout(2500, TimeUnit.MILLISECONDS)
            .readTimeout(2500, TimeUnit.MILLISECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addInterceptor(AppHeaderInterceptor(null))
    ).build()

    /**
     * Resolves the server at the preferred index (clamped to the list bounds) into a playable stream,
     * or the first server not in failedIndices when the preferred one is in it.
     * Returns null if the list is empty or the chosen server's URL cannot be parsed.
     */
    suspend fun resolvePlayableStream(
        servers: List<StreamServer>,
        preferredIndex: Int,
        failedIndices: Set<Int> = emptySet()
    ): ResolvedPlayableResult? = withContext(Dispatchers.IO) {
        // coerceIn throws on the empty range 0..-1, so an empty list must return first.
        if (servers.isEmpty()) return@withContext null

        // 7 with three servers becomes 2, and -1 becomes 0. When every server has failed, the
        // preferred one is tried again.
        val requestedIndex = preferredIndex.coerceIn(servers.indices)
        val safePreferredIndex = if (requestedIndex in failedIndices) {
            servers.indices.firstOrNull { it !in failedIndices } ?: requestedIndex
        } else requestedIndex

        // Validate the preferred server without HTTP reachability checks
        val preferredServer = servers[safePreferredIndex]
        // Only the chosen server is parsed. No network request is made here.
        val preferredCandidate = StreamParser.parse(preferredServer.url)
        if (preferredCandidate != null) {
            return@withContext ResolvedPlayableResult(
                resolvedUrl = preferredCandidate.mediaUrl,
                headers = preferredCandidate.headers,
                mimeType = StreamParser.inferMimeType(preferredCandidate.mediaUrl) ?: preferredCandidate.mimeType,
                selectedServerIndex = safePreferredIndex,
                isFallback = safePreferredIndex != requestedIndex,
                statusNote = "Connected to ${preferredServer.name}",
                clearKey = preferredCandidate.clearKey
            )
        }

        // Other servers are never tried, so a chosen URL that cannot be parsed gives null even if
        // the others would parse.
        return@withContext null
    }
}
