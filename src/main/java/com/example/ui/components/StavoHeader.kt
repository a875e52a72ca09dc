/*
 * Draws the app's top bar: a surface padded below the status bar, holding a logo that follows the
 * theme, a theme switch pill, an update button shown only when an update is active, a search
 * toggle, a collapsible search field and a closing divider. Both composables hold no state of
 * their own apart from ThemeTogglePill's knob animation. Search open state, query text, theme mode
 * and update availability all arrive as parameters, and taps leave only through callbacks, so the
 * caller must pass back new values before anything changes. StavoHeader works out isDark once from
 * themeMode and hands it to ThemeTogglePill, which slides its knob to match.
 */
package com.example.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.SystemUpdate
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.R
import com.example.ui.theme.StavoDarkSurface2
import com.example.ui.theme.StavoThemeMode
import com.example.ui.theme.StavoPrimary

/**
 * Only the parameters without defaults are required. The test tag and placeholder parameters let a
 * screen that uses the header more than once give each search control its own tag.
 */
@Composable
fun StavoHeader(
    isSearchOpen: Boolean,
    searchQuery: String,
    themeMode: StavoThemeMode,
    hasActiveUpdate: Boolean,
    isRefreshing: Boolean,
    isSplashActive: Boolean = false,
    searchPlaceholder: String = "Search matches, teams...",
    searchToggleTestTag: String = "searchToggle",
    searchInputTestTag: String = "searchInput",
    onBrandLogoPositioned: ((Rect) -> Unit)? = null,
    onToggleSearch: () -> Unit,
    onSearchQueryChange: (String) -> Unit,
    onCycleTheme: () -> Unit,
    onOpenUpdatePrompt: () -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The when expression has no else branch, so it must cover every StavoThemeMode case. A new
    // mode added there would not compile until it gets a branch here.
    val isDark = when(themeMode) {
        StavoThemeMode.DARK -> true
        StavoThemeMode.LIGHT -> false
    }

    // The surface colour is drawn behind the whole Column, including the status bar inset the
    // Column pads away below. The bar area is therefore filled with the same surface colour.
    Surface(
        modifier = modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.surface
    ) {
        // Status bar padding is applied inside the Surface. The 58dp row starts below the system
        // bar, while the background still reaches the top of the screen.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
        ) {
            // SpaceBetween pushes the logo to the start and the button group to the end. The logo
            // Box reports its root bounds from onGloballyPositioned each time it is placed. Its
            // alpha is applied after that and only stops drawing, so the logo keeps its layout and
            // still reports bounds while isSplashActive hides it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(58.dp)
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                // Left Side: Brand logo - Light or Dark variants based on theme
                Box(
                    modifier = Modifier
                        .height(28.dp)
                        .onGloballyPositioned { coordinates ->
                            onBrandLogoPositioned?.invoke(coordinates.boundsInRoot())
                        }
                        .alpha(if (isSplashActive) 0f else 1f)
                        .testTag("brand_logo"),
                    contentAlignment = Alignment.Center
                ) {
                    // The dark theme uses ic_stavo_logo and the light theme uses
                    // ic_stavo_logo_light, so switching themeMode swaps the drawable on the next
                    // recomposition.
                    val logoRes = if (isDark) R.drawable.ic_stavo_logo else R.drawable.ic_stavo_logo_light
                    // A height of 28dp at aspect ratio 2.9 gives a box about 81.2dp wide (28 ×
                    // 2.9). ContentScale.Fit scales the drawable to fit inside that box without
                    // cropping.
                    Image(
                        painter = painterResource(id = logoRes),
                        contentDescription = "STAVO",
                        modifier = Modifier
                            .height(28.dp)
                            .aspectRatio(2.9f),
                        contentScale = ContentScale.Fit
                    )
                }

                // Right Side: Buttons Group
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Theme Toggle Pill
                    ThemeTogglePill(
                        isDark = isDark,
                        onClick = onCycleTheme
                    )

                    // Update Button (if active update available)
                    if (hasActiveUpdate) {
                        // This button is composed only while hasActiveUpdate is true, so the
                        // button group shrinks when it is absent. Its height of 36dp matches the
                        // search toggle. The border uses the fill colour, so no separate outline
                        // shows. The width comes from the icon and the label.
                        Surface(
                            onClick = onOpenUpdatePrompt,
                            modifier = Modifier
                                .height(36.dp)
                                .testTag("header_update_button"),
                            shape = RoundedCornerShape(12.dp),
                            color = StavoPrimary,
                            border = BorderStroke(
                                width = 1.dp,
                                color = StavoPrimary
                            )
                        ) {
                            // The width is 12dp padding on each side, plus the 15dp icon, a 6dp
                            // gap and the label.
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(6.dp)
                            ) {
                                // White is used for the icon and the label because they sit on the
                                // StavoPrimary fill.
                                Icon(
                                    imageVector = Icons.Outlined.SystemUpdate,
                                    contentDescription = "Update",
                                    modifier = Modifier.size(15.dp),
                                    tint = Color.White
                                )
                                // The copy of labelSmall overrides its size, weight and colour, so
                                // the label stays 12sp bold white whatever the theme typography
                                // defines.
                                Text(
                                    text = "Update",
                                    style = MaterialTheme.typography.labelSmall.copy(
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 0.15.sp,
                                        fontSize = 12.sp,
                                        color = Color.White
                                    )
                                )
                            }
                        }
                    }

                    // Search Toggle Button
                    Surface(
                        onClick = onToggleSearch,
                        modifier = Modifier
                            .size(36.dp)
                            .testTag(searchToggleTestTag),
                        shape = RoundedCornerShape(12.dp),
                        color = if (isSearchOpen) {
                            // The open state fills the toggle with StavoPrimary, which is why the
                            // icon tint switches to white below.
                            StavoPrimary
                        } else {
                            // The closed state uses the theme's surfaceVariant fill with the
                            // outline colour border, matching the theme pill's fill.
                            MaterialTheme.colorScheme.surfaceVariant
                        },
                        border = BorderStroke(
                            width = 1.dp,
                            color = if (isSearchOpen) {
                                // The open state border uses the same colour as the fill, so the
                                // toggle appears as one solid block.
                                StavoPrimary
                            } else {
                                // The closed border uses the same outline colour as the divider at
                                // the bottom of the header.
                                MaterialTheme.colorScheme.outline
                            }
                        )
                    ) {
                        // The Box centres the 15dp icon inside the fixed 36dp square.
                        Box(contentAlignment = Alignment.Center) {
                            // The icon becomes Close while the search is open, but
                            // contentDescription stays "Search" in both states.
                            Icon(
                                imageVector = if (isSearchOpen) {
                                    Icons.Outlined.Close
                                } else {
                                    Icons.Outlined.Search
                                },
                                contentDescription = "Search",
                                modifier = Modifier.size(15.dp),
                                tint = if (isSearchOpen) {
                                    Color.White
                                } else {
                                    // Closed, the icon uses onSurface so it contrasts with the
                                    // surfaceVariant fill.
                                    MaterialTheme.colorScheme.onSurface
                                }
                            )
                        }
                    }
                }
            }

            // Expanded Search Input Field (under top bar)
            AnimatedVisibility(
                visible = isSearchOpen,
                enter = expandVertically() + fadeIn(),
                exit = shrinkVertically() + fadeOut()
            ) {
                // This Box lives inside AnimatedVisibility. On close, it shrinks and fades, then
                // leaves composition. Nothing here clears searchQuery on close, so reopening shows
                // whatever text the caller still holds.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The field is controlled. It shows searchQuery and sends every edit to
                    // onSearchQueryChange, so typed text appears only after the caller passes the
                    // new value back. The height is fixed at 48dp, and singleLine keeps the input
                    // to one line.
                    OutlinedTextField(
                        value = searchQuery,
                        onValueChange = onSearchQueryChange,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .testTag(searchInputTestTag),
                        placeholder = {
                            Text(
                                text = searchPlaceholder,
                                style = MaterialTheme.typography.bodyMedium.copy(
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    fontSize = 13.sp
                                )
                            )
                        },
                        leadingIcon = {
                            Icon(
                                imageVector = Icons.Outlined.Search,
                                contentDescription = null,
                                modifier = Modifier.size(15.dp),
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        trailingIcon = {
                            if (searchQuery.isNotEmpty()) {
                                // The clear button appears only when the query is not empty. It
                                // sends an empty string through the same callback as typing and
                                // leaves isSearchOpen unchanged, so the field stays open.
                                IconButton(onClick = { onSearchQueryChange("") }) {
                                    Icon(
                                        imageVector = Icons.Outlined.Close,
                                        contentDescription = "Clear search",
                                        modifier = Modifier.size(13.dp),
                                        tint = MaterialTheme.colorScheme.onSurfaceVariant
                                    )
                                }
                            }
                        },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            unfocusedContainerColor = MaterialTheme.colorScheme.surfaceVariant,
                            focusedBorderColor = StavoPrimary,
                            unfocusedBorderColor = MaterialTheme.colorScheme.outline
                        )
                    )
                }
            }

            // The divider comes after the animated field. It sits under the search input while
            // that is open and directly under the 58dp row otherwise, moving with the expand and
            // shrink animation.
            HorizontalDivider(
                color = MaterialTheme.colorScheme.outline,
                thickness = 1.dp
            )
        }
    }
}

/**
 * The pill keeps no on/off state. A click only calls onClick, and the knob moves once the caller
 * supplies a different isDark. The sun and moon icons stay fixed at either end. The knob is
 * declared last, so it draws over whichever icon it covers. clickable comes after clip, so the
 * touch ripple stays inside the rounded pill.
 */
@Composable
fun ThemeTogglePill(
    isDark: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The pill is 64dp wide and the knob 26dp. In light mode, an offset of 4dp places the knob
    // over 4 to 30dp, covering the sun icon at 8 to 21dp. In dark mode, an offset of 32dp places
    // it over 32 to 58dp, covering the moon icon at 43 to 56dp (64 − 8 − 13). CenterStart centres
    // the 26dp knob vertically in the 34dp pill, leaving 4dp above and below. Each change of
    // isDark animates from the current offset to the new target.
    val knobOffset by animateDpAsState(
        targetValue = if (isDark) 32.dp else 4.dp,
        label = "knob_offset"
    )

    // Simple on/off switch pill
    Box(
        modifier = modifier
            .size(width = 64.dp, height = 34.dp)
            .clip(RoundedCornerShape(999.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .clickable(onClick = onClick)
            .testTag("themeSwitch"),
        contentAlignment = Alignment.CenterStart
    ) {
        // Moon icon on the right side
        Icon(
            imageVector = Icons.Filled.DarkMode,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 8.dp)
                .size(13.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        )

        // Sun icon on the left side
        Icon(
            imageVector = Icons.Filled.LightMode,
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 8.dp)
                .size(13.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
        )

        // The sliding knob
        Box(
            modifier = Modifier
                .offset(x = knobOffset)
                .size(26.dp)
                .shadow(elevation = 2.dp, shape = CircleShape)
                .clip(CircleShape)
                .background(
                    color = if (isDark) StavoDarkSurface2 else Color.White
                ),
            contentAlignment = Alignment.Center
        ) {
            // The knob repeats the icon for the current mode on its own background: dark fill with
            // a light blue icon, or white with StavoPrimary.
            Icon(
                imageVector = if (isDark) Icons.Filled.DarkMode else Icons.Filled.LightMode,
                contentDescription = null,
                modifier = Modifier.size(15.dp),
                tint = if (isDark) Color(0xFF93C5FD) else StavoPrimary
            )
        }
    }
}
