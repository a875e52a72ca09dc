/*
 * Renders a horizontally scrolling row of pill-shaped chips for match status filters, one per
 * entry in a fixed list, each showing its label and a count. The composable holds no selection
 * state of its own. It compares each chip with selectedFilter and reports taps through
 * onSelectFilter, so the caller must pass the new filter back for the highlight to move. Each chip
 * animates its container and text colours through a Boolean transition keyed on whether it is
 * selected. The LIVE and HOT chips also get a leading dot or flame icon.
 */
package com.example.ui.components

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.updateTransition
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.MatchStatusFilter
import com.example.ui.theme.StavoHotOrange
import com.example.ui.theme.StavoPrimary

/**
 * Chip filter for match status. Displays the ALL, LIVE, HOT and UPCOMING filters.
 */
@Composable
fun StavoStatusBar(
    selectedFilter: MatchStatusFilter,
    statusCounts: Map<MatchStatusFilter, Int>,
    onSelectFilter: (MatchStatusFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    // Only these four filters get chips, in this order; counts in statusCounts for any other key
    // are ignored.
    val visibleFilters = listOf(
        MatchStatusFilter.ALL,
        MatchStatusFilter.LIVE,
        MatchStatusFilter.HOT,
        MatchStatusFilter.UPCOMING
    )

    // The caller's modifier is applied first, then full width and the "status_bar" tag that UI
    // tests use to find the bar.
    Surface(
        modifier = modifier
            .fillMaxWidth()
            .testTag("status_bar"),
        color = MaterialTheme.colorScheme.background
    ) {
        // contentPadding, unlike padding, insets the first and last chip by 16dp while still
        // letting chips scroll to the edges.
        LazyRow(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // If selectedFilter is not one of the four visible filters, no chip is highlighted.
            items(visibleFilters) { filter ->
                val isSelected = selectedFilter == filter
                
                // Animate chip colors on selection
                val transition = updateTransition(targetState = isSelected, label = "Chip Filter Transition")
                
                // Both colours are driven by one transition so they change together. When
                // isSelected flips, the colour animates from its current value to the new target
                // instead of jumping.
                val containerColor by transition.animateColor(
                    label = "Container Color"
                ) { selected: Boolean ->
                    if (selected) Color(0xFF00C853) else Color(0xFF141414) // Green when selected, dark gray otherwise
                }

                // Unselected text follows the theme's onSurfaceVariant, while the container
                // colours are fixed values.
                val textColor by transition.animateColor(
                    label = "Content Color"
                ) { selected: Boolean ->
                    if (selected) Color.Black else MaterialTheme.colorScheme.onSurfaceVariant
                }

                // Tapping only calls onSelectFilter; the chip looks unchanged until the caller
                // recomposes with the new selection. The tag uses the lowercased enum name, so
                // LIVE gives "status_pill_live".
                Surface(
                    onClick = { onSelectFilter(filter) },
                    modifier = Modifier.height(32.dp).testTag("status_pill_${filter.name.lowercase()}"),
                    shape = CircleShape,
                    color = containerColor
                ) {
                    // spacedBy adds the 6dp gap only between children, so chips with just text get
                    // no extra space.
                    Row(
                        modifier = Modifier
                            .padding(horizontal = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        // Show pulse indicator for LIVE filter
                        if (filter == MatchStatusFilter.LIVE) {
                            // The dot turns white when selected so it stays visible against the
                            // selected container colour.
                            Box(
                                modifier = Modifier
                                    .size(6.dp)
                                    .clip(CircleShape)
                                    .background(if (isSelected) Color.White else StavoPrimary)
                            )
                        }

                        // Show hot icon for HOT filter
                        if (filter == MatchStatusFilter.HOT) {
                            // contentDescription is null, so accessibility services read only the
                            // text that follows.
                            Icon(
                                imageVector = Icons.Filled.Whatshot,
                                contentDescription = null,
                                modifier = Modifier.size(13.dp),
                                tint = if (isSelected) Color.White else StavoHotOrange
                            )
                        }

                        // A missing key shows 0. For example, with statusCounts = {LIVE: 3}, the
                        // LIVE chip shows its label and 3, and the HOT chip shows its label and 0.
                        Text(
                            text = "${filter.label} ${statusCounts[filter] ?: 0}",
                            style = MaterialTheme.typography.labelMedium.copy(
                                color = textColor,
                                fontSize = 11.sp,
                                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
                                letterSpacing = 0.4.sp
                            )
                        )
                    }
                }
            }
        }
    }
}
