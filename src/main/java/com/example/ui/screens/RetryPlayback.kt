/*
 * Suspends for backoffMs, then prepares the existing player again and asks it to play once ready.
 */
package com.example.ui.screens

import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay

internal suspend fun retryPlayback(
    backoffMs: Long,
    exoPlayer: ExoPlayer,
) {
    delay(backoffMs)
    exoPlayer.prepare()
    exoPlayer.playWhenReady = true
}
