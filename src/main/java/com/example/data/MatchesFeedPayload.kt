/*
 * Bundles a list of match items with a list of sport categories.
 */
package com.example.data

data class MatchesFeedPayload(
    val matches: List<MatchItem>,
    val categories: List<SportCategory>
)
