/*
 * Shows the update prompt in a modal bottom sheet, and provides openUrl, which the link dialogs
 * also use to open links. Each shown value is taken from the legacy updateInfo first and falls
 * back to the app config evaluation field by field. The forced flag comes from either source. The
 * sheet never closes itself. Hiding and the Later button report through onDismiss, and Check again
 * only calls onRefreshRetry. When both inputs are null, the sheet shows just the default title and
 * the two text buttons.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.data.AppConfigEvaluation
import com.example.data.AppUpdateInfo
import com.example.ui.theme.StavoDanger
import com.example.ui.theme.StavoPrimary

/**
 * Opens the URL in the browser through an ACTION_VIEW intent.
 */
internal fun openUrl(context: Context, url: String) {
    // The string is parsed as given and handed to whichever app handles ACTION_VIEW for that URI,
    // so the scheme decides whether a browser or another app opens.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
}

/**
 * The legacy update, when present, fills the sheet; otherwise the app config evaluation does.
 * A forced update refuses to hide and shows no "later" button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppUpdateBottomSheet(
    updateInfo: AppUpdateInfo?,
    evaluation: AppConfigEvaluation?,
    onDismiss: () -> Unit,
    onRefreshRetry: () -> Unit
) {
    val context = LocalContext.current
    // Either source can force the update. For example, updateInfo.forceUpdate false with
    // evaluation.isForceUpdate true still gives isForce true. The comparison with true turns a
    // null source into false.
    val isForce = updateInfo?.forceUpdate == true || evaluation?.isForceUpdate == true
    // skipPartiallyExpanded opens the sheet fully. confirmValueChange vetoes any move to Hidden
    // while forced, so a swipe down cannot hide a required update, while other state changes stay
    // allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { it != SheetValue.Hidden || !isForce }
    )
    // Only updateInfo carries a title; the evaluation path always gets the default text.
    val title = updateInfo?.title ?: "Update available"
    // With updateInfo null and an evaluation whose latestVersion is 2.4, the version line reads
    // "Version 2.4".
    val version = updateInfo?.versionName ?: evaluation?.latestVersion
    // Falls back only when updateInfo's description is null. For example, an evaluation with
    // latestVersion 2.4 and minVersion 2.0 yields "Latest version 2.4, minimum version 2.0."
    val description = updateInfo?.description
        ?: evaluation?.let { "Latest version ${it.latestVersion}, minimum version ${it.minVersion}." }
    // Kept as a non-null local after the null check below, so the button's lambda can use it
    // without another check.
    val downloadUrl = updateInfo?.downloadUrl ?: evaluation?.updateUrl

    // onDismiss serves both the sheet's own dismiss request and the Later button, so the caller
    // handles either path the same way.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        modifier = Modifier.testTag("update_sheet"),
        containerColor = MaterialTheme.colorScheme.surface
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 20.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.Bold),
                color = MaterialTheme.colorScheme.onSurface
            )
            // The version line is left out when neither source has a version.
            if (version != null) {
                Text(
                    text = "Version $version",
                    style = MaterialTheme.typography.labelLarge,
                    color = StavoPrimary
                )
            }
            // The warning appears whenever isForce is true, whichever source set it.
            if (isForce) {
                Text(
                    text = "This update is required to keep using the app.",
                    style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                    color = StavoDanger,
                    modifier = Modifier.testTag("update_forced_notice")
                )
            }
            // A blank description from updateInfo is not replaced by the evaluation text, because
            // the fallback above only applies on null; here it simply hides the line.
            if (!description.isNullOrBlank()) {
                Text(
                    text = description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // No download button when neither source has a URL.
            if (downloadUrl != null) {
                Button(
                    onClick = { openUrl(context, downloadUrl) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update_download_button"),
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = StavoPrimary)
                ) {
                    Text("Update now")
                }
            }
            // The Telegram link comes only from updateInfo; the evaluation path never shows this
            // button.
            updateInfo?.telegramUrl?.let { telegramUrl ->
                OutlinedButton(
                    onClick = { openUrl(context, telegramUrl) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update_telegram_button"),
                    shape = RoundedCornerShape(12.dp)
                ) {
                    Text("Open Telegram")
                }
            }
            // Shown in every case, forced or not; it only calls onRefreshRetry and leaves the
            // sheet's visibility to the caller.
            TextButton(
                onClick = onRefreshRetry,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("update_refresh_button")
            ) {
                Text("Check again", color = StavoPrimary)
            }
            // Hidden when forced, matching the Hidden veto in the sheet state, so a required
            // update offers no dismiss button.
            if (!isForce) {
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("update_later_button")
                ) {
                    Text("Later", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
