/*
 * Loads mediaSource into the player, prepares it and requests playback.
 */
package com.example.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource

internal fun startPlayback(
    exoPlayer: ExoPlayer,
    mediaSource: MediaSource,
    onPlayingStateChange: (Boolean) -> Unit,
) {
    exoPlayer.setMediaSource(mediaSource)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
    // Reports true immediately, before buffering finishes or playback actually starts.
    onPlayingStateChange(true)
}
