package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.obbetia.filamama.backup.FailedItem
import com.obbetia.filamama.backup.R

@Composable
private fun FailedItems(
    items: List<FailedItem>,
    failed: Int,
) {
    // Returning before rememberSaveable means the button and dialog are absent for an empty list,
    // and the open state is not kept while the list stays empty.
    if (items.isEmpty()) return
    // Saved state keeps the dialog open across configuration changes.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) {
        Text(stringResource(R.string.btn_check))
    }
    if (showDialog) {
        val unnamed       = stringResource(R.string.failed_unnamed)
        val dialogColor   = MaterialTheme.extra.dialog
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(stringResource(R.string.btn_close))
                }
            },
            title = {
                Text(stringResource(R.string.failed_title))
            },
            text = {
                SelectionContainer {
                    // Scrolling keeps a long list inside the dialog, and the selection container
                    // lets the text be copied.
                    Column(
                        modifier = Modifier.verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        items.forEach { item ->
                            Column(verticalArrangement = Arrangement.Top) {
                                Text(
                                    text  = item.name ?: unnamed,
                                    style = MaterialTheme.typography.bodyLarge
                                )
                                // Nulls are dropped before joining, so a missing folder or failure
                                // text leaves no stray " · ". An empty message is passed as null,
                                // the same as an absent one.
                                Text(
                                    text = listOf(
                                        item.folder,
                                        failureText(item.message.ifEmpty { null }, item.code)
                                    ).filterNotNull().joinToString(" · "),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                        }
                        // Count of failures beyond the listed items
                        if (failed - items.size > 0) {
                            // With 25 failures and 20 listed items this passes 5 as both count and
                            // argument. When failed is not above the list size, nothing is shown.
                            Text(
                                text = pluralStringResource(R.plurals.failed_more, failed - items.size, failed - items.size),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            },
            containerColor = dialogColor
        )
    }
}
