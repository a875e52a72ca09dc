/*
 * Defines the app's dark and light Material color schemes, and StavoTheme, which picks one and
 * sets the system bar icons to match. The dark scheme is used when themeMode is DARK or a video is
 * playing; every other case gets the light scheme.
 */
package com.example.ui.theme

import android.app.Activity
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

private val StavoDarkColorScheme = darkColorScheme(
    primary = StavoPrimary,
    onPrimary = Color.White,
    secondary = StavoHotOrange,
    error = StavoLiveRed,
    background = StavoDarkBg,
    onBackground = StavoDarkInk,
    surface = StavoDarkSurface,
    onSurface = StavoDarkInk,
    surfaceVariant = StavoDarkSurface3,
    onSurfaceVariant = StavoDarkMuted,
    outline = StavoDarkLine,
    outlineVariant = StavoDarkLine2
)

private val StavoLightColorScheme = lightColorScheme(
    primary = StavoPrimary,
    onPrimary = Color.White,
    secondary = StavoHotOrange,
    error = StavoLiveRed,
    background = StavoLightBg,
    onBackground = StavoLightInk,
    surface = StavoLightSurface,
    onSurface = StavoLightInk,
    surfaceVariant = StavoLightSurface3,
    onSurfaceVariant = StavoLightMuted,
    outline = StavoLightLine,
    outlineVariant = StavoLightLine2
)

/**
 * The player is always drawn dark, so while isWatchingVideo is true the dark palette and light
 * system bar icons are used whatever the theme mode.
 */
@Composable
fun StavoTheme(
    themeMode: StavoThemeMode,
    isWatchingVideo: Boolean,
    content: @Composable () -> Unit
) {
    // LIGHT without video is the only combination here that gives false.
    val isDark = themeMode == StavoThemeMode.DARK || isWatchingVideo
    val view = LocalView.current
    // Skipped in edit mode, where there is no app window to change. Elsewhere, the cast requires
    // the view to sit in an Activity.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar icons follow each change
        // of isDark. Setting the light-appearance flags to false asks for light icons on dark
        // bars.
        SideEffect {
            val controller = WindowCompat.getInsetsController((view.context as Activity).window, view)
            controller.isAppearanceLightStatusBars = !isDark
            controller.isAppearanceLightNavigationBars = !isDark
        }
    }

    MaterialTheme(
        colorScheme = if (isDark) StavoDarkColorScheme else StavoLightColorScheme,
        content = content
    )
}
