/*
 * Holds one VOD category: its id, display name and parent id.
 */
package com.example.data

data class XtreamVodCategory(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int
)
