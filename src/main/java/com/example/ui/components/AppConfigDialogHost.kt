package com.example.ui.components

import androidx.compose.runtime.Composable
import com.example.data.AppConfigEvaluation

/**
 * Shows the app config notice. Draws nothing when the evaluation carries no notice.
 */
@Composable
fun AppConfigDialogHost(
    evaluation: AppConfigEvaluation,
    onDismiss: () -> Unit
) {
    val notice = evaluation.notice ?: return
    LinkDialog(
        tagPrefix = "app_config",
        title = notice.title,
        message = notice.message,
        imageUrl = null,
        buttonText = notice.buttonText,
        buttonUrl = notice.buttonUrl,
        dismissText = notice.dismissText,
        dismissTestTag = "app_config_dismiss_button",
        onDismiss = onDismiss
    )
}
