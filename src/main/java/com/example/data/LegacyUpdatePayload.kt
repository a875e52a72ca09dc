/*
 * Bundles an app update and an announcement, either of which may be null.
 */
package com.example.data

data class LegacyUpdatePayload(
    val appUpdate: AppUpdateInfo?,
    val announcement: AnnouncementInfo?
)
