package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamSeriesCategory
import com.example.data.XtreamSeriesItem

/** Filters a successfully fetched series list by the query snapshot and categories. */
internal class SeriesFilterTask(
    private val viewModel: StavoViewModel,
    private val listResult: XtreamResult<List<XtreamSeriesItem>>,
    private val querySnapshot: String,
    private val nextCategories: List<XtreamSeriesCategory>
) {
    /**
     * Throws ClassCastException unless listResult is XtreamResult.Success, so callers must check
     * for success before calling filter.
     */
    fun filter(): List<XtreamSeriesItem> =
        viewModel.filterSeries((listResult as XtreamResult.Success).data, querySnapshot, nextCategories)
}
