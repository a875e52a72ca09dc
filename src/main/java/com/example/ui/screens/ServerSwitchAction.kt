/*
 * Callable for choosing a server by hand: it clears the failed set and retry count, then selects
 * index.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class ServerSwitchAction(
    private val onSelectServer: (Int) -> Unit,
    private val index: Int,
    private val failedServerIndicesState: MutableState<Set<Int>>,
    private val retryAttemptCountState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        // Clearing first lets automatic failover revisit every server.
        failedServerIndicesState.value = emptySet()
        retryAttemptCountState.intValue = 0
        onSelectServer(index)
    }
}
