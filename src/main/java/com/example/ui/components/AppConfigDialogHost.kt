package com.example.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AppConfigEvaluation
import com.example.ui.theme.StavoPrimary

/**
 * Shows the app config notice. Draws nothing when the evaluation carries no notice.
 */
@Composable
fun AppConfigDialogHost(
    evaluation: AppConfigEvaluation,
    onDismiss: () -> Unit
) {
    val notice = evaluation.notice ?: return
    val context = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("app_config_dialog"),
        shape = RoundedCornerShape(16.dp),
        containerColor = MaterialTheme.colorScheme.surface,
        title = {
            Text(
                text = notice.title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold)
            )
        },
        text = {
            Text(
                text = notice.message,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        confirmButton = {
            Button(
                onClick = {
                    notice.buttonUrl?.let { openUrl(context, it) }
                    onDismiss()
                },
                modifier = Modifier.testTag("app_config_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary)
            ) {
                Text(notice.buttonText)
            }
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                modifier = Modifier.testTag("app_config_dismiss_button")
            ) {
                Text(notice.dismissText, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
    )
}
