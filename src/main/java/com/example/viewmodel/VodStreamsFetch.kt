/*
 * Captures a selected category and a force-refresh flag when built, then fetches that category's
 * VOD streams from the view model's xtreamRepository when called.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamVodItem

/** Deferred VOD stream list fetch. */
internal class VodStreamsFetch(
    private val viewModel: StavoViewModel,
    private val selectedCat: String,
    private val forceRefresh: Boolean
) {
    suspend fun fetch(): XtreamResult<List<XtreamVodItem>> =
        viewModel.xtreamRepository.getVodStreams(selectedCat, forceRefresh)
}
