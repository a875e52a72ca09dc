/*
 * Shows server-sent notices as a Material alert dialog. AnnouncementDialog maps an
 * AnnouncementInfo onto LinkDialog, and AppConfigDialogHost calls LinkDialog as well. The dialog
 * holds no state of its own. Whether it stays on screen is decided entirely by the caller, which
 * must stop composing it once onDismiss fires. The confirm button hands buttonUrl to openUrl,
 * defined beside AppUpdateBottomSheet, and then reports a dismiss. Back press, an outside tap and
 * the dismiss button report through the same onDismiss.
 */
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
    // When cancelable is false, dismissText becomes null, so LinkDialog draws no cancel button at
    // all, even if cancelText is set.
    LinkDialog(
        tagPrefix = "announcement",
        title = announcement.title,
        message = announcement.message,
        imageUrl = announcement.imageUrl,
        buttonText = announcement.buttonText,
        buttonUrl = announcement.buttonUrl,
        dismissText = announcement.cancelText.takeIf { announcement.cancelable },
        dismissTestTag = "announcement_cancel_button",
        onDismiss = onDismiss
    )
}

/**
 * Title, the image when imageUrl is set, the message, a button that opens buttonUrl when set and
 * then asks to dismiss, and a dismiss button when dismissText is set. Test tags start with tagPrefix.
 */
@Composable
internal fun LinkDialog(
    tagPrefix: String,
    title: String,
    message: String,
    imageUrl: String?,
    buttonText: String,
    buttonUrl: String?,
    dismissText: String?,
    dismissTestTag: String,
    onDismiss: () -> Unit
) {
    // Read here during composition because the button's onClick is not composable and cannot read
    // LocalContext itself, yet openUrl needs a Context.
    val context = LocalContext.current
    // onDismissRequest is the same callback the buttons use, so back press and outside taps also
    // reach the caller; nothing here hides the dialog on its own.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("${tagPrefix}_dialog"),
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The image is only drawn for a non-null imageUrl. Its height is capped at 180dp
                // and it is cropped to the full width, so a tall image cannot push the message out
                // of view.
                imageUrl?.let {
                    AsyncImage(
                        model = it,
                        contentDescription = null,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 180.dp)
                            .clip(RoundedCornerShape(12.dp))
                            .testTag("${tagPrefix}_image"),
                        contentScale = ContentScale.Crop
                    )
                }
                // The message is always drawn, even when blank, so the column always has at least
                // one child.
                Text(
                    text = message,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    buttonUrl?.let { openUrl(context, it) }
                    onDismiss()
                },
                modifier = Modifier.testTag("${tagPrefix}_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary)
            ) {
                // The label is shown exactly as given, with no default text.
                Text(buttonText)
            }
        },
        dismissButton = dismissText?.let { text ->
            {
                // The dismiss slot is only wrapped in a composable lambda when dismissText is
                // non-null; a null slot makes AlertDialog leave out the dismiss button entirely.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.testTag(dismissTestTag)
                ) {
                    // The label is the caller's dismissText, such as an announcement's cancelText,
                    // in the muted variant color.
                    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    )
}
