/*
 * Config result; either update flag opens the update sheet, otherwise the notice is shown.
 */
package com.example.data

data class AppConfigEvaluation(
    val isForceUpdate: Boolean,
    val isOptionalUpdate: Boolean,
    val latestVersion: String,
    val minVersion: String,
    val updateUrl: String?,
    val notice: AppConfigNotice?
)
