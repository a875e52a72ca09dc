/*
 * Holds one series category: its id, display name and parent id.
 */
package com.example.data

data class XtreamSeriesCategory(
    val categoryId: String,
    val categoryName: String,
    val parentId: Int
)
