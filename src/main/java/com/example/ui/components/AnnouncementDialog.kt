package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.example.data.AnnouncementInfo
import com.example.ui.theme.StavoPrimary

/**
 * The main button opens buttonUrl when set, then asks to dismiss; the view model keeps a
 * non-cancelable announcement open.
 */
@Composable
fun AnnouncementDialog(
    announcement: AnnouncementInfo,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("announcement_dialog"),
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                text = announcement.title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                announcement.imageUrl?.let { imageUrl ->
                    AsyncImage(
                        model = imageUrl,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .testTag("announcement_image"),
                        contentScale = ContentScale.Crop
                    )
                }
                Text(
                    text = announcement.message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    announcement.buttonUrl?.let { openUrl(context, it) }
                    onDismiss()
                },
                modifier = Modifier.testTag("announcement_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary)
            ) {
                Text(announcement.buttonText)
            }
        },
        dismissButton = if (announcement.cancelable) {
            {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag("announcement_cancel_button")
                ) {
                    Text(announcement.cancelText, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        } else {
            null
        }
    )
}
