/*
 * Runs the view model's app config service fetch as a suspend call; the result is nullable.
 */
package com.example.viewmodel

import com.example.data.AppConfigEvaluation

/** Deferred app config fetch. */
internal class ConfigDeferredFetch(private val viewModel: StavoViewModel) {
    suspend fun fetch(): AppConfigEvaluation? = viewModel.appConfigService.fetchAppConfig()
}
