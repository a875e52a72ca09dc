/*
 * Captures a selected category and a force-refresh flag when built, then fetches that category's
 * series from the view model's xtreamRepository when called.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamSeriesItem

/** Deferred series list fetch. */
internal class SeriesListFetch(
    private val viewModel: StavoViewModel,
    private val selectedCat: String,
    private val forceRefresh: Boolean
) {
    suspend fun fetch(): XtreamResult<List<XtreamSeriesItem>> =
        viewModel.xtreamRepository.getSeries(selectedCat, forceRefresh)
}
