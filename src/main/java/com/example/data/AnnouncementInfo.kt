/*
 * Announcement record that StavoMainApp shows in a dialog when present and flagged.
 */
package com.example.data

data class AnnouncementInfo(
    val id: Int,
    val title: String,
    val message: String,
    val imageUrl: String?,
    val buttonText: String,
    val buttonUrl: String?,
    val cancelText: String,
    val cancelable: Boolean,
    val type: String,
    val isActive: Boolean
)
