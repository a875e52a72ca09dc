/*
 * Keeps a force-refresh flag so the view model's series category fetch from xtreamRepository can
 * run later as one suspend call.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamSeriesCategory

/** Deferred category fetch for series. */
internal class SeriesCategoriesFetch(
    private val viewModel: StavoViewModel,
    private val forceRefresh: Boolean
) {
    suspend fun fetch(): XtreamResult<List<XtreamSeriesCategory>> =
        viewModel.xtreamRepository.getSeriesCategories(forceRefresh)
}
