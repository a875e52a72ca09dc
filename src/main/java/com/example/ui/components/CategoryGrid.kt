/*
 * Renders a horizontally scrolling row of pill-shaped sport filter chips, each with an icon, a
 * label and an event count badge. CategoryGrid always places a fixed all-sports chip first and
 * then one chip per supplied category. It reports a tap by passing that chip's key to
 * onSelectCategory and keeps no selection state of its own, so the caller must pass the new key
 * back through selectedCategoryKey. CatChipItem draws each chip and switches all its colours on
 * isSelected, while sportIconForCategory picks a category chip's icon by matching substrings of
 * its name.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.EmojiEvents
import androidx.compose.material.icons.outlined.FitnessCenter
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material.icons.outlined.GolfCourse
import androidx.compose.material.icons.outlined.Hiking
import androidx.compose.material.icons.outlined.Layers
import androidx.compose.material.icons.outlined.SportsBaseball
import androidx.compose.material.icons.outlined.SportsBasketball
import androidx.compose.material.icons.outlined.SportsCricket
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material.icons.outlined.SportsFootball
import androidx.compose.material.icons.outlined.SportsHockey
import androidx.compose.material.icons.outlined.SportsMma
import androidx.compose.material.icons.outlined.SportsRugby
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material.icons.outlined.SportsTennis
import androidx.compose.material.icons.outlined.SportsVolleyball
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.SportCategory
import com.example.ui.theme.StavoPrimary
import com.example.ui.theme.bebasNeueFontFamily
import com.example.viewmodel.StavoUiState

/**
 * Upper-case sport names ordered with ALL first and OTHERS last; if one of them is given to
 * sportIconForCategory, its case does not matter because that function lowercases its input first.
 */
val PRESET_CATEGORIES = listOf(
    "ALL", "CRICKET", "FOOTBALL", "BASKETBALL", "TENNIS",
    "HOCKEY", "BASEBALL", "BOXING", "MMA", "MOTORSPORT",
    "RUGBY", "GOLF", "VOLLEYBALL", "TABLE TENNIS",
    "DARTS", "BADMINTON", "CYCLING", "WRESTLING", "AMERICAN FOOTBALL", "OTHERS"
)

/**
 * A chip is highlighted only when its key equals selectedCategoryKey, so a key that matches
 * nothing leaves every chip unhighlighted. The all-sports chip shows totalMatchesCount, and each
 * category chip shows its own totalEvents.
 */
@Composable
fun CategoryGrid(
    categories: List<SportCategory>,
    selectedCategoryKey: String,
    totalMatchesCount: Int,
    hasAnyLive: Boolean,
    onSelectCategory: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    LazyRow(
        modifier = modifier
            .fillMaxWidth()
            .testTag("categoryScroller"),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // The all-sports item uses the same constant as its LazyRow key and as the value it
        // reports on tap, so that key stays stable across recompositions.
        item(key = StavoUiState.ALL_SPORTS_KEY) {
            CatChipItem(
                label = "ALL SPORTS",
                count = totalMatchesCount,
                icon = Icons.Outlined.Layers,
                isSelected = selectedCategoryKey == StavoUiState.ALL_SPORTS_KEY,
                onClick = { onSelectCategory(StavoUiState.ALL_SPORTS_KEY) }
            )
        }
        // Removes any supplied category whose key equals the all-sports key. LazyRow requires
        // unique item keys, so letting one through would duplicate the key of the fixed first
        // item. For the same reason, keys within categories must also be unique.
        val filteredCats = categories.filter { it.key != StavoUiState.ALL_SPORTS_KEY }
        items(filteredCats, key = { it.key }) { cat ->
            val catIcon = sportIconForCategory(cat.name)
            CatChipItem(
                label = cat.name,
                count = cat.totalEvents,
                icon = catIcon,
                isSelected = selectedCategoryKey == cat.key,
                onClick = { onSelectCategory(cat.key) }
            )
        }
    }
}

/**
 * A selected chip uses the primary colour for both its fill and its border, with white text and a
 * white icon. An unselected chip uses the theme surface with an outline border and a
 * primary-tinted icon.
 */
@Composable
private fun CatChipItem(
    label: String,
    count: Int,
    icon: ImageVector,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val bg = if (isSelected) StavoPrimary else MaterialTheme.colorScheme.surface
    val border = if (isSelected) StavoPrimary else MaterialTheme.colorScheme.outline
    
    val contentColor = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurface
    val iconColor = if (isSelected) Color.White else StavoPrimary

    // The test tag is built from the lowercased label, so the all-sports chip is tagged
    // "cat_chip_all sports", space included. The 999.dp corner radius is more than half the 34.dp
    // height, so both ends are fully rounded.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .height(34.dp)
            .testTag("cat_chip_${label.lowercase()}"),
        shape = RoundedCornerShape(999.dp),
        color = bg,
        border = BorderStroke(1.dp, border)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.5.dp)
        ) {
            // contentDescription is null, so accessibility services rely on the label text next to
            // the icon.
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(13.dp),
                tint = iconColor
            )
            Text(
                text = label,
                style = TextStyle(
                    color = contentColor,
                    fontSize = 15.sp,
                    fontFamily = bebasNeueFontFamily,
                    letterSpacing = 1.sp
                )
            )
            // On a selected chip the badge is translucent white over the primary fill; otherwise
            // it uses the surface-variant colours.
            val badgeBg = if (isSelected) Color.White.copy(alpha = 0.25f) else MaterialTheme.colorScheme.surfaceVariant
            val badgeText = if (isSelected) Color.White else MaterialTheme.colorScheme.onSurfaceVariant
            
            // Pill-shaped count badge
            Box(
                modifier = Modifier
                    .clip(RoundedCornerShape(999.dp))
                    .background(badgeBg)
                    .padding(horizontal = 6.dp, vertical = 2.dp),
                contentAlignment = Alignment.TopStart
            ) {
                Text(
                    text = count.toString(),
                    style = TextStyle(
                        color = badgeText,
                        fontSize = 12.sp,
                        fontFamily = bebasNeueFontFamily
                    )
                )
            }
        }
    }
}

/**
 * Branches are tried in order and the first substring match wins, so their order settles overlaps.
 * For example, "american football" contains "foot" but also "american", so it skips the soccer
 * branch and reaches the "american" branch, which gives the football icon. Names that match
 * nothing, such as "darts" or "others", fall through to the trophy icon.
 */
fun sportIconForCategory(categoryName: String): ImageVector {
    // Kotlin's lowercase() uses the invariant locale, so matching does not depend on the device
    // language.
    val lower = categoryName.lowercase()
    return when {
        (lower.contains("foot") && !lower.contains("american")) || lower.contains("soccer") -> Icons.Outlined.SportsSoccer
        lower.contains("crick") -> Icons.Outlined.SportsCricket
        lower.contains("basket") -> Icons.Outlined.SportsBasketball
        // This also catches "table tennis", because "tenn" is checked before "table"; both
        // branches return the same tennis icon.
        lower.contains("tenn") -> Icons.Outlined.SportsTennis
        lower.contains("hock") -> Icons.Outlined.SportsHockey
        // Because "basket" is checked first, "basketball" gets its own icon, and "baseball" lands
        // here.
        lower.contains("base") -> Icons.Outlined.SportsBaseball
        lower.contains("motor") || lower.contains("f1") -> Icons.Outlined.Flag
        lower.contains("box") || lower.contains("wrest") -> Icons.Outlined.FitnessCenter
        lower.contains("mma") || lower.contains("ufc") -> Icons.Outlined.SportsMma
        lower.contains("volley") -> Icons.Outlined.SportsVolleyball
        lower.contains("rugby") -> Icons.Outlined.SportsRugby
        lower.contains("golf") -> Icons.Outlined.GolfCourse
        lower.contains("table") -> Icons.Outlined.SportsTennis
        // "cycling" does not contain "cycle", so it is the second check that matches a name like
        // CYCLING.
        lower.contains("cycle") || lower.contains("cycling") -> Icons.Outlined.Hiking
        lower.contains("american") -> Icons.Outlined.SportsFootball
        lower.contains("esport") || lower.contains("game") -> Icons.Outlined.SportsEsports
        else -> Icons.Outlined.EmojiEvents
    }
}
