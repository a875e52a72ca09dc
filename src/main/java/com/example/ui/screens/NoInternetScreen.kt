/*
 * Draws a full-screen offline notice: a Wi-Fi-off icon, a title, a hint and a Retry button,
 * stacked and centred in one Column. The screen holds no state of its own. The caller passes
 * isRetrying and receives taps through onRetry, so whether a tap leads into the retrying state is
 * up to the caller. While the flag is true, the button is disabled and shows a small white spinner
 * beside "Retrying..." instead of "Retry".
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.StavoPrimary

/**
 * Offline screen. While isRetrying the button shows a spinner and takes no taps.
 */
@Composable
fun NoInternetScreen(
    isRetrying: Boolean,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Background comes before padding, so the background still fills the 32dp side margins. The
    // "noInternetScreen" tag is how tests find this screen.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .padding(horizontal = 32.dp)
            .testTag("noInternetScreen"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the title text
        // below carries the message on its own.
        Icon(
            imageVector = Icons.Outlined.WifiOff,
            contentDescription = null,
            modifier = Modifier.size(48.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "No Internet Connection",
            style = MaterialTheme.typography.titleMedium.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold
            )
        )
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "Check your connection and try again",
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall.copy(
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        )
        Spacer(modifier = Modifier.height(24.dp))
        // enabled = !isRetrying blocks repeat taps, so onRetry is not called again until the
        // caller clears the flag. Tests press this button by its "retryButton" tag.
        Button(
            onClick = onRetry,
            enabled = !isRetrying,
            modifier = Modifier.testTag("retryButton"),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary, contentColor = Color.White)
        ) {
            // The 16dp spinner and the 8dp gap exist only while retrying, so the button grows
            // slightly wider in that state and shrinks back afterwards.
            if (isRetrying) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                Spacer(modifier = Modifier.width(8.dp))
            }
            Text(text = if (isRetrying) "Retrying..." else "Retry", fontWeight = FontWeight.SemiBold)
        }
    }
}
