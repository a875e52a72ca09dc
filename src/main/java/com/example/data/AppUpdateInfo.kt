/*
 * Holds one update record: version, texts, links and the forced and active flags.
 */
package com.example.data

data class AppUpdateInfo(
    val id: Int,
    val versionName: String,
    val versionCode: Int,
    val title: String,
    val description: String,
    val downloadUrl: String,
    val telegramUrl: String?,
    val forceUpdate: Boolean,
    val isActive: Boolean
)
