/*
 * Copies the player's position and duration into Compose long states for the UI.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableLongState
import androidx.media3.common.C
import androidx.media3.exoplayer.ExoPlayer

internal fun updatePlaybackState(
    exoPlayer: ExoPlayer,
    currentPositionMs: MutableLongState,
    totalDurationMs: MutableLongState,
) {
    // A negative position becomes 0.
    currentPositionMs.longValue = exoPlayer.currentPosition.coerceAtLeast(0L)
    val duration = exoPlayer.duration
    // An unknown (TIME_UNSET) or non-positive duration keeps the previous total.
    if (duration > 0 && duration != C.TIME_UNSET) {
        totalDurationMs.longValue = duration
    }
}
