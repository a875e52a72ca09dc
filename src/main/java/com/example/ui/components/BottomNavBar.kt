/*
 * Draws the app's bottom tab bar with a divider above it and one item for each of the three AppTab
 * values listed here. The bar is stateless. The selected item comes from selectedTab, and a tap
 * only reports its tab through onTabSelected, so the caller must pass the new tab back in for the
 * highlight to move. Colors switch between a dark and a light set based on themeMode. Each item
 * gets a test tag derived from its enum name.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.LiveTv
import androidx.compose.material.icons.outlined.Movie
import androidx.compose.material.icons.outlined.SportsSoccer
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.example.data.AppTab
import com.example.ui.theme.StavoDarkSurface
import com.example.ui.theme.StavoLightBlue
import com.example.ui.theme.StavoLightSurface
import com.example.ui.theme.StavoPrimary
import com.example.ui.theme.StavoThemeMode

/**
 * Stateless tab bar: the selected tab comes from the caller and a tap only reports the tab.
 */
@Composable
fun BottomNavBar(
    selectedTab: AppTab,
    themeMode: StavoThemeMode,
    onTabSelected: (AppTab) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only DARK uses the dark colors; every other StavoThemeMode value gets the light surface, the
    // primary selection color and the light blue indicator.
    val isDark = themeMode == StavoThemeMode.DARK
    // The list order is the on-screen order. Each entry pairs a tab with its fixed label and icon,
    // and the list is rebuilt on every recomposition.
    val tabs: List<Triple<AppTab, String, ImageVector>> = listOf(
        Triple(AppTab.SPORTS, "Sports", Icons.Outlined.SportsSoccer),
        Triple(AppTab.MOVIES, "Movies", Icons.Outlined.Movie),
        Triple(AppTab.SERIES, "Series", Icons.Outlined.LiveTv)
    )

    // The outer Column puts a full-width divider in the outline color directly above the bar, and
    // carries the caller's modifier and test tag.
    Column(modifier = modifier.testTag("bottomNavBar")) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
        // The container color is picked from the same dark or light choice as the item colors, not
        // from the Material color scheme.
        NavigationBar(containerColor = if (isDark) StavoDarkSurface else StavoLightSurface) {
            // The test tag comes from the enum name in lowercase, so AppTab.SPORTS becomes
            // "tab_sports". The label turns bold for the tab equal to selectedTab.
            tabs.forEach { (tab, label, icon) ->
                NavigationBarItem(
                    selected = selectedTab == tab,
                    onClick = { onTabSelected(tab) },
                    icon = { Icon(imageVector = icon, contentDescription = null) },
                    label = {
                        Text(
                            text = label,
                            fontSize = 11.sp,
                            fontWeight = if (selectedTab == tab) FontWeight.Bold else FontWeight.Medium
                        )
                    },
                    modifier = Modifier.testTag("tab_${tab.name.lowercase()}"),
                    colors = NavigationBarItemDefaults.colors(
                        selectedIconColor = if (isDark) Color.White else StavoPrimary,
                        selectedTextColor = if (isDark) Color.White else StavoPrimary,
                        indicatorColor = if (isDark) StavoPrimary else StavoLightBlue,
                        unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                        unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                )
            }
        }
    }
}
