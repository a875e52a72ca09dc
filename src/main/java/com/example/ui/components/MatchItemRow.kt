/*
 * Draws the match list card, its loading skeleton and the day/time label for upcoming matches.
 * MatchItemRow stacks a league row, two TeamLine rows and a status row, and every value it shows
 * is read from the MatchItem. Taps only flow back through onWatchMatch and onToggleReminder;
 * nothing here changes the match. MatchLogo loads a logo or shows the first letter of the given
 * name. MatchCardSkeleton reproduces the card's layout with plain bars that fade with the caller's
 * pulseAlpha. formatUpcomingTime is a standalone function that turns epoch millis into a day label
 * and a 12-hour time in the device's time zone.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NotificationsActive
import androidx.compose.material.icons.filled.Whatshot
import androidx.compose.material.icons.outlined.NotificationsNone
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.example.data.Base64ImageUtils
import com.example.data.MatchItem
import com.example.ui.theme.StavoHotOrange
import com.example.ui.theme.StavoLiveRed
import com.example.ui.theme.StavoPrimary
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * One match card. Tapping anywhere on it calls onWatchMatch; only upcoming matches get the
 * reminder toggle, which shows isNotificationSubscribed as passed in.
 */
@Composable
fun MatchItemRow(
    match: MatchItem,
    onWatchMatch: (MatchItem) -> Unit,
    onToggleReminder: (MatchItem) -> Unit,
    modifier: Modifier = Modifier
) {
    // The whole card is one clickable Surface tagged match_card_ with the match id. The reminder
    // toggle below is its own clickable Surface, so a tap on it goes to the toggle rather than
    // opening the match.
    Surface(
        onClick = { onWatchMatch(match) },
        modifier = modifier
            .fillMaxWidth()
            .testTag("match_card_${match.id}"),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // Inner padding is 14dp, and the three row groups are spaced 10dp apart; the skeleton uses
        // the same values so the layout stays in place when data arrives.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // League row with the LIVE and hot markers on the right
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The fallback initial and the content description use matchName, so a missing
                // league logo shows the first letter of the match name.
                MatchLogo(url = match.leagueLogo, name = match.matchName, size = 18.dp)
                // weight(1f) gives the name all remaining width and ellipsizes it on one line,
                // which keeps the hot and LIVE markers pinned at the right edge.
                Text(
                    text = match.matchName.uppercase(Locale.ROOT),
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        letterSpacing = 0.8.sp
                    )
                )
                // The hot and LIVE markers are independent, so a hot live match shows the flame
                // before the LIVE pill.
                if (match.isHot) {
                    Icon(
                        imageVector = Icons.Filled.Whatshot,
                        contentDescription = "Hot",
                        modifier = Modifier
                            .size(14.dp)
                            .testTag("hot_marker_${match.id}"),
                        tint = StavoHotOrange
                    )
                }
                // The 999dp corner radius exceeds half the pill's height, so both ends are fully
                // round whatever the text width.
                if (match.isLive) {
                    Row(
                        modifier = Modifier
                            .clip(RoundedCornerShape(999.dp))
                            .background(StavoLiveRed)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // A 5dp white dot before the LIVE text, clipped to a circle.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(Color.White)
                        )
                        Text(
                            text = "LIVE",
                            style = MaterialTheme.typography.labelSmall.copy(
                                color = Color.White,
                                fontSize = 10.sp,
                                fontWeight = FontWeight.Bold
                            )
                        )
                    }
                }
            }

            // Scores are left out before kickoff
            TeamLine(name = match.team1Name, logo = match.team1Logo, score = if (match.isUpcoming) "" else match.team1Score)
            // Before kickoff the score is forced to an empty string, which TeamLine's blank check
            // hides. A blank score on a started match is hidden the same way.
            TeamLine(name = match.team2Name, logo = match.team2Logo, score = if (match.isUpcoming) "" else match.team2Score)

            // The status row holds the status text, the time label and, for upcoming matches, the
            // reminder toggle.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The status is uppercased with Locale.ROOT so the result does not change with the
                // device language; it turns red for live matches and uses the primary color
                // otherwise.
                Text(
                    text = match.status.uppercase(Locale.ROOT),
                    style = MaterialTheme.typography.labelSmall.copy(
                        color = if (match.isLive) StavoLiveRed else StavoPrimary,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 0.6.sp
                    )
                )
                // formattedTimeLabel is shown as it comes from the MatchItem; weight(1f) lets it
                // take the free width and ellipsize, which keeps the toggle at the right edge.
                Text(
                    text = match.formattedTimeLabel,
                    modifier = Modifier.weight(1f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall.copy(
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp
                    )
                )
                // Only upcoming matches get a reminder toggle; live and finished cards end at the
                // time label.
                if (match.isUpcoming) {
                    // Read once so the color, border, icon, tint and content description all
                    // follow the same subscribed value.
                    val subscribed = match.isNotificationSubscribed
                    // A toggle, so its on/off state is exposed; the caller decides the new state.
                    Surface(
                        checked = subscribed,
                        onCheckedChange = { onToggleReminder(match) },
                        modifier = Modifier
                            .size(34.dp)
                            .testTag("reminder_toggle_${match.id}"),
                        shape = RoundedCornerShape(10.dp),
                        color = if (subscribed) StavoPrimary else MaterialTheme.colorScheme.surfaceVariant,
                        border = BorderStroke(1.dp, if (subscribed) StavoPrimary else MaterialTheme.colorScheme.outline)
                    ) {
                        // Centers the 16dp icon inside the 34dp toggle.
                        Box(contentAlignment = Alignment.Center) {
                            // The icon and its spoken description describe the action a tap would
                            // take: "Remove reminder" when subscribed, "Set reminder" otherwise.
                            Icon(
                                imageVector = if (subscribed) Icons.Filled.NotificationsActive else Icons.Outlined.NotificationsNone,
                                contentDescription = if (subscribed) "Remove reminder" else "Set reminder",
                                modifier = Modifier.size(16.dp),
                                tint = if (subscribed) Color.White else MaterialTheme.colorScheme.onSurface
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * One team line: a 26dp logo, the name taking the remaining width, and the score only when it is
 * not blank.
 */
@Composable
private fun TeamLine(name: String, logo: String?, score: String) {
    // Items are spaced 10dp apart; the skeleton's team rows use the same logo size and gap.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The team name supplies both the fallback initial and the logo's content description.
        MatchLogo(url = logo, name = name, size = 26.dp)
        // The name is cut to one line with an ellipsis so long names never wrap and move the
        // score.
        Text(
            text = name,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium.copy(
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        // Whitespace-only scores are treated like empty ones and leave no text, so the name keeps
        // the full width.
        if (score.isNotBlank()) {
            Text(
                text = score,
                style = MaterialTheme.typography.titleMedium.copy(
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    }
}

/**
 * Logo through the app's Coil ImageLoader. Base64 logos are passed as data URIs so they reach
 * Base64ImageFetcher; a missing logo shows the name's first letter.
 */
@Composable
private fun MatchLogo(url: String?, name: String, size: Dp) {
    // A null url gives a circle filled with the surface variant color and the name's first letter,
    // drawn at the same size as the image would be.
    if (url == null) {
        Box(
            modifier = Modifier
                .size(size)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center
        ) {
            // The letter's size is 45% of the circle's dp value, taken as sp: 26dp gives 11.7sp
            // and 18dp gives 8.1sp.
            Text(
                text = name.take(1).uppercase(Locale.ROOT),
                style = MaterialTheme.typography.labelSmall.copy(
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = (size.value * 0.45f).sp,
                    fontWeight = FontWeight.Bold
                )
            )
        }
    } else {
        // When toDataUriIfBase64 returns null, the url string is passed to Coil as it is.
        // ContentScale.Fit inside the circle clip keeps the whole logo visible without cropping
        // its sides.
        AsyncImage(
            model = Base64ImageUtils.toDataUriIfBase64(url) ?: url,
            contentDescription = "$name logo",
            modifier = Modifier
                .size(size)
                .clip(CircleShape),
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Loading placeholder with the card's shape and rows. Every bar takes pulseAlpha, so all
 * placeholders pulse in step; a live one gets a pulsing red marker.
 */
@Composable
fun MatchCardSkeleton(
    modifier: Modifier = Modifier,
    isLive: Boolean,
    pulseAlpha: Float
) {
    // Bars are drawn at half of pulseAlpha. For example, pulseAlpha 0.8 gives alpha 0.4. The color
    // is recomputed on each recomposition, so the caller animates the pulse by changing
    // pulseAlpha.
    val barColor = MaterialTheme.colorScheme.outlineVariant.copy(alpha = pulseAlpha * 0.5f)
    // The same shape, surface color and 1dp outline as MatchItemRow's card, so swapping the
    // skeleton for real content does not shift the list.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
    ) {
        // Same 14dp padding and 10dp spacing as the real card.
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Mirrors the league row: an 18dp logo circle, an 8dp gap and a short bar for the
            // name.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(18.dp).clip(CircleShape).background(barColor))
                Spacer(Modifier.width(8.dp))
                Box(Modifier.size(width = 120.dp, height = 10.dp).clip(RoundedCornerShape(4.dp)).background(barColor))
                // The weighted spacer pushes the optional live pill to the right edge, where the
                // real LIVE badge sits.
                Spacer(Modifier.weight(1f))
                if (isLive) {
                    // The live pill uses the full pulseAlpha rather than half of it, so the red
                    // marker stands out more strongly than the grey bars.
                    Box(Modifier.size(width = 44.dp, height = 16.dp).clip(RoundedCornerShape(999.dp)).background(StavoLiveRed.copy(alpha = pulseAlpha)))
                }
            }
            // Two rows standing in for the two TeamLine rows, each with a 26dp logo circle, a name
            // bar and a small score block at the right.
            repeat(2) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(26.dp).clip(CircleShape).background(barColor))
                    Spacer(Modifier.width(10.dp))
                    Box(Modifier.size(width = 140.dp, height = 12.dp).clip(RoundedCornerShape(4.dp)).background(barColor))
                    Spacer(Modifier.weight(1f))
                    Box(Modifier.size(width = 18.dp, height = 14.dp).clip(RoundedCornerShape(4.dp)).background(barColor))
                }
            }
            // Stands in for the status and time row.
            Box(Modifier.size(width = 96.dp, height = 10.dp).clip(RoundedCornerShape(4.dp)).background(barColor))
            // Adds a fixed 2dp below the last bar, on top of the column's 10dp spacing.
            Spacer(Modifier.height(2.dp))
        }
    }
}

/**
 * Day and time of an upcoming match: "TODAY", "TOMORROW" or the date such as "SAT, 14 JUN", and
 * the local time. Without a parsed time the day is "TBD" and the time is the raw startTime.
 */
fun formatUpcomingTime(epochMillis: Long, startTime: String): Pair<String, String> {
    // Zero or a negative value means no parsed kickoff time. For example, epochMillis 0 returns
    // "TBD" paired with startTime unchanged.
    if (epochMillis <= 0L) return "TBD" to startTime
    // Calendar.getInstance uses the device's default time zone, so TODAY and TOMORROW follow the
    // local calendar day, not UTC.
    val event = Calendar.getInstance().apply { timeInMillis = epochMillis }
    val today = Calendar.getInstance()
    // Adding one DAY_OF_YEAR rolls over the year, so on 31 December tomorrow is 1 January of the
    // next year. isSameDay compares YEAR as well, so the year end is still matched correctly.
    val tomorrow = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) }
    fun Calendar.isSameDay(other: Calendar) =
        get(Calendar.YEAR) == other.get(Calendar.YEAR) && get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)
    // Any day other than today or tomorrow, including past days, falls through to the date format.
    val day = when {
        event.isSameDay(today) -> "TODAY"
        event.isSameDay(tomorrow) -> "TOMORROW"
        else -> SimpleDateFormat("EEE, d MMM", Locale.US).format(Date(epochMillis)).uppercase(Locale.ROOT)
    }
    // "hh:mm a" is a zero-padded 12-hour clock in US format, so 21:05 local time becomes "09:05
    // PM".
    return day to SimpleDateFormat("hh:mm a", Locale.US).format(Date(epochMillis))
}
