/*
 * Holds one series episode and builds its stream URL from server, username, password, episode id
 * and extension, with connection values defaulting to XtreamRepository constants.
 */
package com.example.data

data class XtreamEpisode(
    val id: String,
    val episodeNum: Int,
    val title: String,
    val containerExtension: String?,
    val seasonNumber: Int,
    val plot: String?,
    val releaseDate: String?,
    val duration: String?
) {
    fun getStreamUrl(
        serverUrl: String = XtreamRepository.XTREAM_BASE_URL,
        username: String = XtreamRepository.XTREAM_USERNAME,
        password: String = XtreamRepository.XTREAM_PASSWORD
    ): String {
        // Null or blank extension becomes mp4, so id "42" gives ".../42.mp4".
        val ext = containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        return "$serverUrl/series/$username/$password/$id.$ext"
    }
}
