package com.obbetia.filamama.backup.ui

import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obbetia.filamama.backup.Notifications
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.dmsp.Phase
import com.obbetia.filamama.dmsp.Progress
import java.text.NumberFormat

@Composable private fun Running(progress: Progress?) {
    val context = LocalContext.current
    // Uses the default locale's grouping, so 12345 shows as "12,345" in an English locale and the
    // counts stay readable on large backups.
    val intFormat = NumberFormat.getIntegerInstance()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Badge(R.drawable.ic_cloud_upload,
            MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.colorScheme.primaryContainer)
        Spacer(Modifier.height(8.dp))
        Moment(stringResource(R.string.hero_running))
        // Phase first; then the counted numbers with a determinate bar, or an
        // indeterminate bar while checking or when there is no total yet.
        when {
            // Null means the run has started but no progress has been reported yet.
            progress == null -> Text(stringResource(R.string.status_starting),
                style = MaterialTheme.typography.bodyLarge)
            // With no total there is nothing to measure done against, so the bar stays
            // indeterminate even when the phase is not CHECKING.
            progress.phase == Phase.CHECKING || progress.total == 0 -> {
                Text(stringResource(
                    R.string.status_checking, intFormat.format(progress.done), intFormat.format(progress.total)),
                    style = MaterialTheme.typography.bodyLarge)
                LinearProgressIndicator(Modifier.fillMaxWidth().height(8.dp))
            }
            else -> {
                // Files done out of the total, in tabular figures.
                Text(stringResource(R.string.status_sending_counted,
                    intFormat.format(progress.done), intFormat.format(progress.total)),
                    style = MaterialTheme.typography.bodyLarge.copy(fontSize = 22.sp,
                        fontWeight = FontWeight.Medium, fontFeatureSettings = "tnum", lineHeight = 28.sp))
                // The lambda form reads the fraction when the bar draws, not when this text is
                // composed.
                LinearProgressIndicator(
                    progress = { Notifications.fraction(progress) },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                )
                // Bytes are a second line, shown only when a total size is known.
                if (progress.bytesTotal > 0L) {
                    // Reuses the two-argument counted string, this time filled with formatted
                    // sizes instead of file counts.
                    Text(stringResource(R.string.status_sending_counted,
                        Formatter.formatShortFileSize(context, progress.bytesSent),
                        Formatter.formatShortFileSize(context, progress.bytesTotal)),
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // Shown under every state, including the starting one.
        Text(stringResource(R.string.hero_running_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The settings link appears only when a settings callback is passed. The allow button is always
 * shown.
 */
@Composable private fun Ask(title: String, body: String, allow: () -> Unit,
                            settings: (() -> Unit)? = null) {
    Panel(color = MaterialTheme.colorScheme.primaryContainer) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Button(onClick = allow) { Text(stringResource(R.string.action_allow)) }
            if (settings != null) TextButton(settings) {
                Text(stringResource(R.string.action_open_settings))
            }
        }
    }
}
