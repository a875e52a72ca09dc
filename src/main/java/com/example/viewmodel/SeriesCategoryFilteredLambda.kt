/*
 * Applies the view model's series filter to a successful load, using the search query and
 * categories from a captured state snapshot.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamSeriesItem
import kotlinx.coroutines.CoroutineScope

internal class SeriesCategoryFilteredLambda(
    private val model: StavoViewModel,
    private val listResult: XtreamResult<List<XtreamSeriesItem>>,
    private val stateSnapshot: StavoUiState
) {
    /**
     * listResult must be Success, or the cast throws; scope is ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun invoke(scope: CoroutineScope) = model.filterSeries(
        (listResult as XtreamResult.Success).data,
        stateSnapshot.seriesSearchQuery,
        stateSnapshot.seriesCategories
    )
}
