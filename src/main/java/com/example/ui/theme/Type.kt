package com.example.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.example.R

/**
 * Condensed display face of the category chips and their counts.
 */
val bebasNeueFontFamily = FontFamily(Font(R.font.bebas_neue))
