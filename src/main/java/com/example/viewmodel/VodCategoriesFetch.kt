/*
 * Keeps a force-refresh flag so the view model's VOD category fetch from xtreamRepository can run
 * later as one suspend call.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamVodCategory

/** Deferred category fetch for VOD. */
internal class VodCategoriesFetch(
    private val viewModel: StavoViewModel,
    private val forceRefresh: Boolean
) {
    suspend fun fetch(): XtreamResult<List<XtreamVodCategory>> =
        viewModel.xtreamRepository.getVodCategories(forceRefresh)
}
