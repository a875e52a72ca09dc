/*
 * Outcome of a feed load: either a matches payload or an error message.
 */
package com.example.data

sealed class FeedLoadResult {
    data class Success(val payload: MatchesFeedPayload) : FeedLoadResult()
    data class Error(val message: String) : FeedLoadResult()
}
