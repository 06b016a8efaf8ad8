package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.AvailableUpdate
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.Updates

// A null onCancel leaves out the cancel button.
@Composable
internal fun Ask(
    title: String,
    body: String,
    onConfirm: () -> Unit,
    onCancel: (() -> Unit)?,
) = Panel {
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text(
            title,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
        )
        Text(
            body,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Confirm is always present, even when cancel is left out.
        Button(onConfirm) { Text(stringResource(R.string.common_confirm)) }
        onCancel?.let { cancel ->
            TextButton(
                cancel,
                colors = ButtonDefaults.textButtonColors(
                    contentColor = MaterialTheme.colorScheme.onPrimaryContainer
                )
            ) { Text(stringResource(R.string.common_cancel)) }
        }
    }
}

/// Offers to install the available update and shows why the last attempt failed, if it did.
@Composable
private fun UpdatePanel(model: AppViewModel, update: AvailableUpdate) {
    // Both flows are collected only while the lifecycle is at least started, and each new value
    // recomposes the panel.
    val problem by model.updateProblem.collectAsStateWithLifecycle()
    val installing by model.installing.collectAsStateWithLifecycle()
    val install = rememberUpdateInstaller(model)

    Panel {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.update_title),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
            )
            // The update's label from Updates fills the body string's placeholder.
            Text(
                stringResource(R.string.update_body, Updates.label(update)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // The failure line appears only once a problem is set. The selection container lets
            // the user select and copy the reason text.
            problem?.let { why ->
                SelectionContainer {
                    Text(
                        stringResource(R.string.update_failed, why),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
        }
        // Disabled while an install runs so another tap cannot start a second one; the label
        // switches to the installing text for the same span.
        OutlinedButton(install, enabled = !installing) {
            Text(
                stringResource(
                    if (installing) R.string.update_installing else R.string.update_action
                )
            )
        }
    }
}
