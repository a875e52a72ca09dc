/*
 * Loads the matches feed through the view model's repository in one suspend call.
 */
package com.example.viewmodel

import com.example.data.FeedLoadResult

/** Deferred matches feed fetch. */
internal class FeedDeferredFetch(private val viewModel: StavoViewModel) {
    suspend fun fetch(): FeedLoadResult = viewModel.repository.fetchMatchesFeed()
}
