/*
 * Holds one video-on-demand entry and builds its playback URL, with server, user and password
 * defaulting to XtreamRepository constants.
 */
package com.example.data

data class XtreamVodItem(
    val num: Int,
    val streamId: Int,
    val name: String,
    val streamIcon: String?,
    val rating: String?,
    val rating5Based: Double?,
    val added: String?,
    val categoryId: String,
    val containerExtension: String?,
) {
    fun getStreamUrl(
        serverUrl: String = XtreamRepository.XTREAM_BASE_URL,
        username: String = XtreamRepository.XTREAM_USERNAME,
        password: String = XtreamRepository.XTREAM_PASSWORD
    ): String {
        // A null or blank extension becomes mp4, so streamId 42 gives
        // server/movie/user/pass/42.mp4.
        val ext = containerExtension?.takeIf { it.isNotBlank() } ?: "mp4"
        return "$serverUrl/movie/$username/$password/$streamId.$ext"
    }
}
