/*
 * Enumerates the two theme modes, LIGHT and DARK, with no others.
 */
package com.example.ui.theme

enum class StavoThemeMode {
    LIGHT, DARK
}
