/*
 * Plays a match's stream full screen with ExoPlayer and lays tap-toggled controls over it for play
 * and pause, elapsed time, server choice and quality choice. One effect, keyed on the match id and
 * server index, attaches a listener, asks StreamResolver for a playable result, builds a media
 * source and starts playback. It then suspends until a key changes, and at that point the listener
 * is removed. A second effect polls the player twice a second to feed the time label. The player,
 * track selector, retry job and every piece of UI state live in remembered holders that these
 * effects, the listener and the click handlers all share; on disposal any pending retry is
 * cancelled and the player is released.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.drm.DefaultDrmSessionManager
import androidx.media3.exoplayer.drm.FrameworkMediaDrm
import androidx.media3.exoplayer.drm.LocalMediaDrmCallback
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import com.example.data.MatchItem
import com.example.player.ResolvedPlayableResult
import com.example.player.StreamParser
import com.example.player.StreamResolver
import com.example.ui.theme.StavoPrimary
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Full-screen player. Each change of selectedServerIndex resolves that server again and restarts
 * playback; the listener decides on errors between a reload, another server and a final error.
 */
@Composable
fun FullScreenPlayerScreen(
    match: MatchItem,
    selectedServerIndex: Int,
    isPlaying: Boolean,
    onServerSelect: (Int) -> Unit,
    onPlayingToggle: (Boolean) -> Unit,
    onClose: () -> Unit
) {
    val context = LocalContext.current
    val coroutineScope = rememberCoroutineScope()
    // The track selector is kept in its own holder so the quality row can rewrite its parameters
    // after the player is built. Neither holder has keys, so the same player is reused across
    // server and match changes.
    val trackSelector = remember { DefaultTrackSelector(context) }
    val exoPlayer = remember { ExoPlayer.Builder(context).setTrackSelector(trackSelector).build() }

    // These holders are passed by reference into the listener, so the listener and the UI read and
    // write the same values. Buffering starts as true so the spinner shows before the first
    // resolve finishes.
    val isBufferingState = remember { mutableStateOf(true) }
    val statusMessageState = remember { mutableStateOf("Loading...") }
    val hasErrorState = remember { mutableStateOf(false) }
    val retryAttemptCountState = remember { mutableIntStateOf(0) }
    val liveResolutionInfoState = remember { mutableStateOf("") }
    val availableQualitiesState = remember { mutableStateOf<List<StreamQuality>>(emptyList()) }
    val selectedQualityIdState = remember { mutableStateOf("auto") }
    val showControlsState = remember { mutableStateOf(true) }
    // This set is read at each resolve and is also handed to the listener and to
    // ServerSwitchAction, so the next resolve sees whatever they record in it.
    val failedServerIndicesState = remember { mutableStateOf<Set<Int>>(emptySet()) }
    // Holds at most one pending retry coroutine, so that a new retry or disposal can cancel it
    // before anything else happens.
    val retryJobHolder = remember { mutableStateOf<Job?>(null) }
    val currentPositionMs = remember { mutableLongStateOf(0L) }
    val totalDurationMs = remember { mutableLongStateOf(0L) }
    // Movies and episodes are wrapped by the view model with these id prefixes.
    val isVodOrSeries = match.id.startsWith("movie_") || match.id.startsWith("ep_")

    // The key is the player, which never changes, so onDispose runs only when the screen leaves
    // composition. The retry job is cancelled before release so that it cannot act on a released
    // player.
    DisposableEffect(exoPlayer) {
        onDispose {
            retryJobHolder.value?.cancel()
            exoPlayer.release()
        }
    }

    // The player is touched only on the main thread, also when the resolver's IO context resumes
    // elsewhere.
    LaunchedEffect(match.id, selectedServerIndex) {
        withContext(Dispatchers.Main.immediate) {
            // A new listener is built for each key change because it captures selectedServerIndex.
            // The finally block below removes it, so only the current server's listener reacts to
            // player events.
            val listener = FullScreenPlayerListener(
                isBufferingState, statusMessageState, hasErrorState, retryAttemptCountState,
                onPlayingToggle, liveResolutionInfoState, availableQualitiesState, selectedQualityIdState,
                trackSelector, exoPlayer, isVodOrSeries, selectedServerIndex, match, onServerSelect,
                retryJobHolder, coroutineScope, showControlsState, failedServerIndicesState
            )
            exoPlayer.addListener(listener)
            try {
                // A previous error is cleared and the spinner is shown before resolving, because
                // the resolve suspends and the screen should show loading in the meantime.
                hasErrorState.value = false
                isBufferingState.value = true
                val resolved = StreamResolver.resolvePlayableStream(
                    match.servers, selectedServerIndex, failedServerIndicesState.value
                )
                // A null result ends in the error panel with this message, and no media source is
                // built.
                if (resolved == null) {
                    isBufferingState.value = false
                    hasErrorState.value = true
                    statusMessageState.value = "No playable stream found"
                } else {
                    statusMessageState.value = resolved.statusNote
                    // On success, the resolver's note becomes the status line and playback starts
                    // on the newly built source.
                    startPlayback(exoPlayer, buildMediaSource(resolved), onPlayingToggle)
                }
                // Suspends here so the listener stays attached until match.id or
                // selectedServerIndex changes or the screen leaves. Cancellation then runs the
                // finally block.
                awaitCancellation()
            } finally {
                exoPlayer.removeListener(listener)
            }
        }
    }

    // Polling keeps the time label moving during playback, not only when a player event arrives.
    // The loop ends only when this effect is cancelled on disposal.
    LaunchedEffect(exoPlayer) {
        withContext(Dispatchers.Main.immediate) {
            while (true) {
                updatePlaybackState(exoPlayer, currentPositionMs, totalDurationMs)
                delay(500)
            }
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .testTag("fullScreenPlayer")
    ) {
        // PlayerView's own controller is switched off, so the overlay below is the only control
        // UI. A tap on the video shows or hides that overlay.
        AndroidView(
            factory = { ctx -> PlayerView(ctx).apply { useController = false; player = exoPlayer } },
            modifier = Modifier
                .fillMaxSize()
                .testTag("playerVideo")
                .clickable { showControlsState.value = !showControlsState.value }
        )

        // The spinner shows only while buffering and only when there is no error, so a spinner is
        // never drawn under the error panel.
        if (isBufferingState.value && !hasErrorState.value) {
            CircularProgressIndicator(color = Color.White, modifier = Modifier.align(Alignment.Center))
        }

        if (hasErrorState.value) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(24.dp)
                    .testTag("playerError"),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(statusMessageState.value, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // Retry resets the attempt count to 0, cancels any pending retry and runs
                // retryPlayback on the main thread with no delay. Neither key of the resolve
                // effect changes here, so that effect does not run again.
                TextButton(
                    onClick = {
                        hasErrorState.value = false
                        isBufferingState.value = true
                        retryAttemptCountState.intValue = 0
                        retryJobHolder.value?.cancel()
                        retryJobHolder.value = coroutineScope.launch(Dispatchers.Main.immediate) { retryPlayback(0L, exoPlayer) }
                    },
                    modifier = Modifier.testTag("playerRetry")
                ) {
                    Text("Retry", color = StavoPrimary)
                }
            }
        }

        if (showControlsState.value) {
            Row(
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(match.matchName, color = Color.White, fontWeight = FontWeight.Bold, maxLines = 1)
                    // The resolution info is added after a bullet only when it is not blank. For
                    // example, the status "Loading..." with empty info shows just "Loading...".
                    Text(
                        statusMessageState.value + liveResolutionInfoState.value.let { if (it.isBlank()) "" else " • $it" },
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 12.sp,
                        maxLines = 1,
                        modifier = Modifier.testTag("playerStatus")
                    )
                }
                IconButton(onClick = onClose, modifier = Modifier.testTag("playerClose")) {
                    Icon(Icons.Filled.Close, contentDescription = "Close", tint = Color.White)
                }
            }

            Column(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .padding(8.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both the icon and the action follow the isPlaying parameter, not the
                    // player's own state. The button flips only when the caller feeds
                    // onPlayingToggle back into isPlaying.
                    IconButton(
                        onClick = {
                            if (isPlaying) exoPlayer.pause() else exoPlayer.play()
                            onPlayingToggle(!isPlaying)
                        },
                        modifier = Modifier.testTag("playerPlayPause")
                    ) {
                        Icon(
                            if (isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (isPlaying) "Pause" else "Play",
                            tint = Color.White
                        )
                    }
                    // Both values read 0:00 until the first poll writes the position and duration.
                    Text(
                        "${formatPlaybackTime(currentPositionMs.longValue)} / ${formatPlaybackTime(totalDurationMs.longValue)}",
                        color = Color.White,
                        fontSize = 13.sp,
                        modifier = Modifier.testTag("playerTime")
                    )
                }
                // Picking a server goes through ServerSwitchAction, which receives the
                // failed-server set and the attempt count along with onServerSelect.
                OptionRow(
                    labels = match.servers.map { it.name },
                    selectedIndex = selectedServerIndex,
                    tagPrefix = "playerServer"
                ) { index ->
                    ServerSwitchAction(onServerSelect, index, failedServerIndicesState, retryAttemptCountState).invoke()
                }
                // Quality chips appear only when there is more than one choice. indexOfFirst
                // returns -1 when no entry has the selected id, and then no chip is highlighted.
                if (availableQualitiesState.value.size > 1) {
                    OptionRow(
                        labels = availableQualitiesState.value.map { it.label },
                        selectedIndex = availableQualitiesState.value.indexOfFirst { it.id == selectedQualityIdState.value },
                        tagPrefix = "playerQuality"
                    ) { index ->
                        val quality = availableQualitiesState.value[index]
                        val builder = trackSelector.buildUponParameters()
                        // Auto, or an entry with no track group, clears the video overrides so the
                        // selector chooses on its own. Any other entry forces that track within
                        // its group. The selected id is updated only after the parameters are set.
                        if (quality.isAuto || quality.trackGroup == null) {
                            builder.clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                        } else {
                            builder.setOverrideForType(TrackSelectionOverride(quality.trackGroup, quality.trackIndex))
                        }
                        trackSelector.setParameters(builder.build())
                        selectedQualityIdState.value = quality.id
                    }
                }
            }
        }
    }
}

/**
 * A media source whose HTTP requests carry the resolved headers, with the resolved mime type and,
 * when the result carries a key, ClearKey DRM served locally from its JWK.
 */
private fun buildMediaSource(resolved: ResolvedPlayableResult): MediaSource {
    // The User-Agent comes from the resolved headers, or from the parser's default when none is
    // given. All resolved headers are also sent on every request, and redirects between http and
    // https are followed.
    val dataSourceFactory = DefaultHttpDataSource.Factory()
        .setUserAgent(resolved.headers["User-Agent"] ?: StreamParser.DEFAULT_USER_AGENT)
        .setDefaultRequestProperties(resolved.headers)
        .setAllowCrossProtocolRedirects(true)
    val itemBuilder = MediaItem.Builder()
        .setUri(resolved.resolvedUrl)
        .setMimeType(resolved.mimeType)
    val sourceFactory = DefaultMediaSourceFactory(dataSourceFactory)
    val clearKey = resolved.clearKey
    // With a key, the item asks for ClearKey, and the session manager answers each license request
    // locally with the key's JWK bytes. Without a key, the factory keeps its default DRM handling.
    if (clearKey != null) {
        itemBuilder.setDrmConfiguration(MediaItem.DrmConfiguration.Builder(C.CLEARKEY_UUID).build())
        val drmSessionManager = DefaultDrmSessionManager.Builder()
            .setUuidAndExoMediaDrmProvider(C.CLEARKEY_UUID, FrameworkMediaDrm.DEFAULT_PROVIDER)
            .build(LocalMediaDrmCallback(clearKey.toJwkJson().toByteArray()))
        sourceFactory.setDrmSessionManagerProvider { drmSessionManager }
    }
    return sourceFactory.createMediaSource(itemBuilder.build())
}

/**
 * A chip row that scrolls sideways. A selectedIndex outside the labels, such as -1, highlights no
 * chip. Each chip's tag is the prefix joined by an underscore to its index.
 */
@Composable
private fun OptionRow(labels: List<String>, selectedIndex: Int, tagPrefix: String, onSelect: (Int) -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        labels.forEachIndexed { index, label ->
            val isSelected = index == selectedIndex
            Text(
                text = label,
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(if (isSelected) StavoPrimary else Color.White.copy(alpha = 0.15f))
                    .selectable(selected = isSelected) { onSelect(index) }
                    .padding(horizontal = 12.dp, vertical = 6.dp)
                    .testTag("${tagPrefix}_$index")
            )
        }
    }
}

/**
 * Minutes are not rolled into hours: 3,725,000 ms is 3725 s, which prints as 62:05. Locale.US
 * keeps the digits ASCII whatever the device locale is.
 */
private fun formatPlaybackTime(ms: Long): String {
    val totalSeconds = ms / 1000
    return String.format(Locale.US, "%d:%02d", totalSeconds / 60, totalSeconds % 60)
}
