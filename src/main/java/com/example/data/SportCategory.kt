/*
 * Holds a sport's name, key, optional icon and event counts.
 */
package com.example.data

data class SportCategory(
    val name: String,
    val key: String,
    val iconUrl: String?,
    val totalEvents: Int,
    val liveEvents: Int,
    val hasLive: Boolean
)
