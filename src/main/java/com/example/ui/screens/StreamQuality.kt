/*
 * Holds one stream quality choice as an immutable value, optionally paired with a Media3 track
 * group and index.
 */
package com.example.ui.screens

import androidx.media3.common.TrackGroup

data class StreamQuality(
    val id: String,
    val label: String,
    val resolutionText: String = "",
    val bitrateText: String = "",
    val width: Int = 0,
    val height: Int = 0,
    val bitrate: Int = 0,
    val isAuto: Boolean = false,
    val trackGroup: TrackGroup? = null,
    val trackIndex: Int = -1
)
