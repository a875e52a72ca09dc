/*
 * Declares fixed color constants: brand and accent tones, light and dark palettes sharing role
 * names, and aliases reusing them. Every literal is 0xAARRGGBB and fully opaque.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// Core brand and accent colors
val StavoPrimary = Color(0xFF1D4ED8)
val StavoPrimaryHover = Color(0xFF1E40AF)
val StavoLightBlue = Color(0xFFDBEAFE)
val StavoLiveRed = Color(0xFFEF4444)
val StavoHotOrange = Color(0xFFF97316)



// Light mode palette
val StavoLightBg = Color(0xFFF8FAFC)
val StavoLightSurface = Color(0xFFFFFFFF)
/**
 * Same literal as StavoLightBg but a separate value, so editing one leaves the other unchanged.
 */
val StavoLightSurface2 = Color(0xFFF8FAFC)
val StavoLightSurface3 = Color(0xFFF1F5F9)
val StavoLightInk = Color(0xFF0F172A)
val StavoLightInk2 = Color(0xFF334155)
val StavoLightMuted = Color(0xFF64748B)
val StavoLightMuted2 = Color(0xFF94A3B8)
val StavoLightLine = Color(0xFFE2E8F0)
val StavoLightLine2 = Color(0xFFCBD5E1)


// Dark mode palette
val StavoDarkBg = Color(0xFF020617)
val StavoDarkSurface = Color(0xFF0F172A)
val StavoDarkSurface2 = Color(0xFF1E293B)
val StavoDarkSurface3 = Color(0xFF334155)
val StavoDarkInk = Color(0xFFF8FAFC)
val StavoDarkInk2 = Color(0xFFE2E8F0)
/**
 * The two dark muted tones swap the two light muted literals.
 */
val StavoDarkMuted = Color(0xFF94A3B8)
val StavoDarkMuted2 = Color(0xFF64748B)
val StavoDarkLine = Color(0xFF1E293B)
val StavoDarkLine2 = Color(0xFF334155)

// Aliases of the colors above
val StavoBrand600 = StavoPrimary
/**
 * Each alias takes its source's value, so editing a source literal also changes its aliases.
 */
val StavoDanger = StavoLiveRed
val StavoDarkBackground = StavoDarkBg
val StavoDarkBorder = StavoDarkLine
val StavoDarkSurfaceElevated = StavoDarkSurface2
val StavoDarkTextMuted = StavoDarkMuted
val StavoDarkTextSecondary = StavoDarkInk2
