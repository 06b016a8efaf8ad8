package com.obbetia.filamama.backup.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.BackupFace
import com.obbetia.filamama.backup.Permissions
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.RunState

/**
 * The backup surface: what has happened, what needs you, and the
 * one deliberate action.
 *
 * Owns the permission flow.
 */
@Composable
fun BackupTab(
    model: AppViewModel,
    padding: PaddingValues,
    onOpenActivity: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    val context = LocalContext.current
    val local by model.local.collectAsStateWithLifecycle()
    val progress by model.progress.collectAsStateWithLifecycle()
    val run by model.runState.collectAsStateWithLifecycle()
    val permission = rememberPermissions()
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permission.recheck()
        // Re-read the grants, then let the model act on the answer.
        model.permissionsAnswered()
    }
    // One clock value is shared by the standing summary and the last backup, so both relative
    // times agree.
    val now = rememberNow()

    Column(Modifier.fillMaxSize().padding(padding)) {
        // Everything above the action scrolls; the action does not, so it
        // always stays on screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 16.dp),
        ) {
            Column(
                Modifier.padding(horizontal = gutter),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Standing(local, progress, run, now, model::unpair)

                // Ask for read access when it is missing or only covers
                // picked items.
                if (!permission.canRead || permission.onlyPicked) Ask(
                    title = stringResource(R.string.permission_title),
                    body = stringResource(
                        if (permission.onlyPicked) R.string.permission_partial
                        else R.string.permission_body,
                    ),
                    onFix = {
                        ask.launch(Permissions.toRequest())
                    },
                    onSettings = { context.startActivity(Permissions.appSettings(context)) },
                )
                // Background access is asked for only once reading is granted.
                if (permission.canRead && !permission.inBackground) Ask(
                    title = stringResource(R.string.background_title),
                    body = stringResource(R.string.background_body),
                    onFix = { context.startActivity(Permissions.backgroundRequest(context)) },
                )
                // The update panel appears only when the local state carries an update.
                local.update?.let { UpdatePanel(model, it) }
            }

            // While a backup runs, only the standing summary and the prompts above remain;
            // history, free-up and automatic settings are hidden.
            if (run != RunState.RUNNING) {
                Spacer(Modifier.height(8.dp))
                LastBackup(local, now, onOpenActivity)
                // A partial grant covering only picked items hides free-up space, not just a
                // missing grant.
                if (permission.canRead && !permission.onlyPicked) FreeUpSpace(model, local)
                Automatic(local, onOpenSettings)
            }
        }

        // This sits outside the not-running block, so it stays composed while a backup runs even
        // though the free-up section is hidden.
        FreeUpDialogs(model)

        // The one deliberate act: full width, outside the scroll.
        val mod = Modifier
            .padding(horizontal = gutter, vertical = 12.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        // A null action draws no button, leaving the scrolling area as the whole column.
        when (BackupFace.action(local, run)) {
            // Start, Retry and Discover all call backUpNow and stay disabled until reading is
            // granted; only the label and button style differ.
            BackupFace.Action.Start ->
                Button(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.action_backup))
                }
            BackupFace.Action.Retry ->
                FilledTonalButton(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.action_retry))
                }
            BackupFace.Action.Discover ->
                Button(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.action_look))
                }
            // Stop is never disabled by permissions, so a running backup can still be stopped
            // after read access is withdrawn.
            BackupFace.Action.Stop ->
                OutlinedButton(onClick = { model.stop() }, modifier = mod) {
                    Text(stringResource(R.string.action_stop))
                }
            null -> Unit
        }
    }
}
