package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamVodCategory
import com.example.data.XtreamVodItem

/** Filters a successfully fetched VOD stream list by the query snapshot and categories. */
internal class VodFilterTask(
    private val viewModel: StavoViewModel,
    private val streamsResult: XtreamResult<List<XtreamVodItem>>,
    private val querySnapshot: String,
    private val nextCategories: List<XtreamVodCategory>
) {
    /**
     * Throws ClassCastException unless streamsResult is XtreamResult.Success, so callers must
     * check for success before calling filter.
     */
    fun filter(): List<XtreamVodItem> =
        viewModel.filterVodMovies((streamsResult as XtreamResult.Success).data, querySnapshot, nextCategories)
}
