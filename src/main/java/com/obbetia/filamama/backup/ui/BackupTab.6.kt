package com.obbetia.filamama.backup.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.R

// Dialog with a title and body; shows a dismiss button only when a confirm action is given.
@Composable
private fun FreeDialog(
    title: String,
    body: String,
    confirm: Pair<String, () -> Unit>? = null,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirm != null) {
                // Confirming runs only the given action and does not call onDismiss, so that
                // action must close the dialog itself.
                TextButton(onClick = confirm.second) { Text(confirm.first) }
            } else {
                // With no confirm action, an OK button that dismisses is the only way out.
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.backup_ok)) }
            }
        },
        dismissButton = if (confirm != null) {
            { TextButton(onClick = onDismiss) { Text(stringResource(R.string.backup_cancel)) } }
        } else null,
        title = { Text(title) },
        text  = { Text(body) },
        containerColor = MaterialTheme.extra.dialog,
    )
}
