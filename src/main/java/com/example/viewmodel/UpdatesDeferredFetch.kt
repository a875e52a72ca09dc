/*
 * Fetches the legacy update payload through the view model's app config service as a suspend call.
 */
package com.example.viewmodel

import com.example.data.LegacyUpdatePayload

/** Deferred legacy updates fetch. */
internal class UpdatesDeferredFetch(private val viewModel: StavoViewModel) {
    suspend fun fetch(): LegacyUpdatePayload = viewModel.appConfigService.fetchLegacyUpdates()
}
