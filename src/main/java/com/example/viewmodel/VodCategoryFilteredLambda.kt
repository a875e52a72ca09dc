/*
 * Applies the view model's movie filter to a successful stream load, using the search query and
 * categories from a captured state snapshot.
 */
package com.example.viewmodel

import com.example.data.XtreamResult
import com.example.data.XtreamVodItem
import kotlinx.coroutines.CoroutineScope

internal class VodCategoryFilteredLambda(
    private val model: StavoViewModel,
    private val streamsResult: XtreamResult<List<XtreamVodItem>>,
    private val stateSnapshot: StavoUiState
) {
    /**
     * streamsResult must be Success, or the cast throws; scope is ignored.
     */
    @Suppress("UNUSED_PARAMETER")
    suspend fun invoke(scope: CoroutineScope) = model.filterVodMovies(
        (streamsResult as XtreamResult.Success).data,
        stateSnapshot.vodSearchQuery,
        stateSnapshot.vodCategories
    )
}
