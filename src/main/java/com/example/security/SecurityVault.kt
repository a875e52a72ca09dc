package com.example.security

import com.example.BuildConfig

/**
 * The app's endpoints and media API account, read from the build settings.
 */
object SecurityVault {
    fun getPrimaryHost(): String = BuildConfig.API_BASE_URL

    // Every endpoint starts with the primary host; what follows is the signed request path.
    fun getMatchesEndpoint(): String = getPrimaryHost() + "/api/matches"

    fun getUpdatesEndpoint(): String = getPrimaryHost() + "/api/updates"

    fun getAppConfigEndpoint(): String = getPrimaryHost() + "/api/app-config"

    fun getTrackEndpoint(): String = getPrimaryHost() + "/api/track"

    fun getAdminTrackEndpoint(): String = getPrimaryHost() + "/api/admin/track"

    val xtreamBaseUrl: String get() = BuildConfig.XTREAM_BASE_URL
    val xtreamUsername: String get() = BuildConfig.XTREAM_USERNAME
    val xtreamPassword: String get() = BuildConfig.XTREAM_PASSWORD
    val xtreamApiPath: String get() = BuildConfig.XTREAM_API_PATH
}
