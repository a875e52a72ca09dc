/*
 * Notice text and buttons shown by AppConfigDialogHost when an evaluation carries one.
 */
package com.example.data

data class AppConfigNotice(
    val enabled: Boolean,
    val title: String,
    val message: String,
    val buttonText: String,
    val buttonUrl: String?,
    val dismissText: String
)
