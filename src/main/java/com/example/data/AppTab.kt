/*
 * Lists the three content sections: sports, movies and series.
 */
package com.example.data

enum class AppTab {
    SPORTS,
    MOVIES,
    SERIES
}
