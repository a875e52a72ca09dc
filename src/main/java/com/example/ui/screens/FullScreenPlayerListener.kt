/*
 * Maps ExoPlayer events onto Compose state held by the caller: buffering flag, status text, error
 * flag, live resolution and the list of selectable video qualities. Errors pass through stages in
 * order: a one-time decoder fallback that caps the track selector at 720p, then an HTTP
 * 401/403/404/410 check, then up to two delayed re-prepares. Once retries are spent, or on an HTTP
 * restriction, on-demand content shows an error with controls, while live content marks the
 * current server failed and passes the lowest untried index to onSelectServer. Reaching
 * STATE_READY clears the error and resets the retry counter, so a new run of failures starts from
 * zero.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import com.example.data.MatchItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Every MutableState parameter belongs to the caller, so writes here recompose whatever reads
 * them; retryJobHolder keeps the pending delayed retry so a newer error can cancel it.
 */
class FullScreenPlayerListener(
    private val isBufferingState: MutableState<Boolean>,
    private val statusMessageState: MutableState<String>,
    private val hasErrorState: MutableState<Boolean>,
    private val retryAttemptCountState: MutableIntState,
    private val onPlayingStateChange: (Boolean) -> Unit,
    private val liveResolutionInfoState: MutableState<String>,
    private val availableQualitiesState: MutableState<List<StreamQuality>>,
    private val selectedQualityIdState: MutableState<String>,
    private val trackSelector: DefaultTrackSelector,
    private val exoPlayer: ExoPlayer,
    private val isVodOrSeries: Boolean,
    private val selectedServerIndex: Int,
    private val match: MatchItem,
    private val onSelectServer: (Int) -> Unit,
    private val retryJobHolder: MutableState<Job?>,
    private val coroutineScope: CoroutineScope,
    private val showControlsState: MutableState<Boolean>,
    private val failedServerIndicesState: MutableState<Set<Int>>
) : Player.Listener {

    /**
     * These delegates read and write straight through to the caller's state objects, so each
     * assignment below is visible to the UI at once.
     */
    private var isBuffering by isBufferingState
    private var statusMessage by statusMessageState
    private var hasError by hasErrorState
    private var retryAttemptCount by retryAttemptCountState
    private var liveResolutionInfo by liveResolutionInfoState
    private var availableQualities by availableQualitiesState
    private var selectedQualityId by selectedQualityIdState
    private var showControls by showControlsState
    private var failedServerIndices by failedServerIndicesState

    override fun onPlaybackStateChanged(playbackState: Int) {
        when (playbackState) {
            // Overwrites whatever status text was showing, including a failover message set just
            // before the switch.
            Player.STATE_BUFFERING -> {
                isBuffering = true
                statusMessage = "Loading..."
            }
            // Besides the server-switch paths, this is where retryAttemptCount returns to zero, so
            // failures separated by successful playback do not add up toward the retry limit.
            Player.STATE_READY -> {
                isBuffering = false
                hasError = false
                retryAttemptCount = 0
            }
            // Only buffering is cleared; hasError and the retry counter keep their values.
            Player.STATE_ENDED -> {
                isBuffering = false
            }
            else -> {}
        }
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        onPlayingStateChange(isPlaying)
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Zero sizes are skipped so the last known text stays; a 1920 by 1080 frame gives "1920
        // 1080".
        if (videoSize.width > 0 && videoSize.height > 0) {
            liveResolutionInfo = "${videoSize.width} ${videoSize.height}"
        }
    }

    /**
     * Rebuilds the whole list on each call, with the "auto" entry always first so the selection
     * fallback below can rely on it.
     */
    override fun onTracksChanged(tracks: Tracks) {
        // Extract video qualities from all video formats available
        val newQualities = mutableListOf<StreamQuality>()
        
        // Always include auto-adaptive quality as default
        newQualities.add(
            StreamQuality(
                id = "auto",
                label = "Auto",
                resolutionText = "Adaptive",
                bitrateText = "Auto-selected bitrate",
                isAuto = true
            )
        )

        // Parse every supported video track into a quality entry
        val parsedTracks = mutableListOf<StreamQuality>()
        for (group in tracks.groups) {
            if (group.type == C.TRACK_TYPE_VIDEO) {
                val mediaTrackGroup = group.mediaTrackGroup
                for (i in 0 until group.length) {
                    // Tracks the device reports as unsupported never become quality entries.
                    if (group.isTrackSupported(i)) {
                        val format = group.getTrackFormat(i)
                        val width = format.width
                        val height = format.height
                        val bitrate = format.bitrate
                        val frameRate = format.frameRate

                        // A 1080-high track at 60 fps becomes "1080p60" and at 30 fps "1080p";
                        // without a height the format label, then the bitrate, then a running
                        // number among parsed tracks is used.
                        val resText = if (height > 0) {
                            "${height}p" + (if (frameRate >= 48f) frameRate.toInt() else "")
                        } else if (!format.label.isNullOrBlank()) {
                            format.label!!
                        } else if (bitrate > 0) {
                            "${bitrate / 1000} kbps"
                        } else {
                            "Stream Track ${parsedTracks.size + 1}"
                        }

                        val resolutionStr = if (width > 0 && height > 0) "${width}x${height}" else ""
                        // 2,500,000 gives "2.5 Mbps", 800,000 gives "800 kbps"; integer division
                        // turns 1,500 into "1 kbps".
                        val bitrateStr = if (bitrate > 0) {
                            if (bitrate >= 1_000_000) {
                                String.format(Locale.US, "%.1f Mbps", bitrate / 1_000_000f)
                            } else {
                                "${bitrate / 1000} kbps"
                            }
                        } else ""

                        // The id joins the track group id and track index, and is what
                        // selectedQualityId is compared against.
                        parsedTracks.add(
                            StreamQuality(
                                id = "${mediaTrackGroup.id}_$i",
                                label = resText,
                                resolutionText = resolutionStr,
                                bitrateText = bitrateStr,
                                width = width,
                                height = height,
                                bitrate = bitrate,
                                isAuto = false,
                                trackGroup = mediaTrackGroup,
                                trackIndex = i
                            )
                        )
                    }
                }
            }
        }

        // Sort descending by height, then bitrate, and drop duplicates of height, width and bitrate
        val deduplicated = parsedTracks
            .sortedWith(compareByDescending<StreamQuality> { it.height }.thenByDescending { it.bitrate })
            .distinctBy { "${it.height}_${it.width}_${it.bitrate}" }

        // distinctBy kept the first entry per key, and since sortedWith is stable that is the
        // earliest track in group order among equals.
        newQualities.addAll(deduplicated)
        availableQualities = newQualities

        // Check if current selected is still available
        if (selectedQualityId != "auto" && newQualities.none { it.id == selectedQualityId }) {
            // A selected id that no longer appears in the rebuilt list falls back to auto; only
            // the state changes here, the track selector is not touched.
            selectedQualityId = "auto"
        }
    }

    /**
     * Every branch ends in one of three outcomes: a new prepare, a server switch, or hasError set
     * with controls shown.
     */
    override fun onPlayerError(error: PlaybackException) {
        // Decoder failure fallback: cap playback to HD, once
        if ((error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES) &&
            trackSelector.parameters.maxVideoHeight > 720
        ) {
            statusMessage = "4K not supported, switching to HD..."
            // The 1280x720 and 4 Mbps cap stays on the selector for every later prepare. This path
            // returns before the retry counter; a decoder error under the cap goes on to it.
            trackSelector.setParameters(
                trackSelector.buildUponParameters()
                    .setMaxVideoSize(1280, 720)
                    .setMaxVideoBitrate(4_000_000)
                    .build()
            )
            selectedQualityId = "auto"
            // Prepares again at once, without delay and without counting toward retryAttemptCount.
            exoPlayer.prepare()
            exoPlayer.playWhenReady = true
            return
        }

        // Try to extract HTTP status code from exception causes if applicable
        var httpStatusCode: Int? = null
        // Walks the cause chain and stops at the first InvalidResponseCodeException or message
        // such as "Response code: 403"; digits too long for an Int give null and the walk
        // continues.
        var cause: Throwable? = error.cause
        while (cause != null) {
            if (cause is HttpDataSource.InvalidResponseCodeException) {
                httpStatusCode = cause.responseCode
                break
            }
            val msg = cause.message ?: ""
            val codeMatch = Regex("Response code:\\s*(\\d+)").find(msg)
            if (codeMatch != null) {
                httpStatusCode = codeMatch.groupValues[1].toIntOrNull()
                if (httpStatusCode != null) break
            }
            cause = cause.cause
        }

        // A null code is not in the list, so errors without a status, or with one like 500, go on
        // to the retry path.
        if (httpStatusCode in listOf(401, 403, 404, 410)) {
            if (isVodOrSeries) {
                isBuffering = false
                hasError = true
                statusMessage = "Unable to play video (HTTP $httpStatusCode)"
                showControls = true
                return
            } else {
                // Live stream: automatically switch to the next server on HTTP restriction error
                val updatedFailed = failedServerIndices + selectedServerIndex
                failedServerIndices = updatedFailed
                // Find next untried server index
                val nextIndex = match.servers.indices.firstOrNull { it !in updatedFailed }
                if (nextIndex != null) {
                    // The new server starts with a fresh pair of retries.
                    retryAttemptCount = 0
                    statusMessage = "Server returned HTTP $httpStatusCode. Switching to ${match.servers[nextIndex].name}..."
                    onSelectServer(nextIndex)
                } else {
                    // All servers tried
                    isBuffering = false
                    hasError = true
                    statusMessage = "Stream restricted (HTTP $httpStatusCode) on all available servers"
                    showControls = true
                }
                return
            }
        }

        // The first error waits 1000 ms before re-preparing, the second 2000 ms; a third reaches
        // the else branch.
        if (retryAttemptCount < 2) {
            retryAttemptCount += 1
            isBuffering = true
            hasError = false
            val delayMillis = retryAttemptCount * 1000L
            statusMessage = "Loading..."
            // Cancelling the earlier job keeps at most one delayed prepare pending.
            retryJobHolder.value?.cancel()
            // Main.immediate runs the prepare on the main thread without an extra dispatch when
            // already there.
            retryJobHolder.value = coroutineScope.launch(Dispatchers.Main.immediate) {
                delay(delayMillis)
                exoPlayer.prepare()
                exoPlayer.playWhenReady = true
            }
        } else {
            if (isVodOrSeries) {
                isBuffering = false
                hasError = true
                statusMessage = "Unable to play video"
                showControls = true
            } else {
                // Automatically switch to another server on 3rd failed reload attempt for Live Channels
                val updatedFailed = failedServerIndices + selectedServerIndex
                failedServerIndices = updatedFailed
                val nextIndex = match.servers.indices.firstOrNull { it !in updatedFailed }
                if (nextIndex != null) {
                    retryAttemptCount = 0
                    statusMessage = "Switched to ${match.servers[nextIndex].name}"
                    onSelectServer(nextIndex)
                } else {
                    isBuffering = false
                    hasError = true
                    statusMessage = "Live stream unavailable across all servers"
                    showControls = true
                }
            }
        }
    }
}
