package com.obbetia.filamama.backup.ui

import android.app.Activity.RESULT_OK
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.FreeStep
import com.obbetia.filamama.backup.R

// Picks which free-up-space dialog to show for the current step of the backup tab.
@Composable
private fun FreeUpDialogs(model: AppViewModel) {
    val step = model.freeing.collectAsStateWithLifecycle().value
    val context = LocalContext.current

    // The system's own confirmation behind the trash step.
    val asked = rememberSaveable { mutableStateOf<Int?>(null) }
    // Reads the current step when the result arrives, not the step that launched it, so an answer
    // that comes after the flow has left Trash is dropped.
    val confirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        (model.freeing.value as? FreeStep.Trash)?.let { model.trashAnswered(it, result.resultCode == RESULT_OK) }
    }
    when (step) {
        is FreeStep.Offer -> {
            val s = step
            val n = s.selection.items.size
            val bytes = Formatter.formatShortFileSize(context, s.selection.bytes)
            val days = s.keepDays
            FreeDialog(
                stringResource(R.string.free_offer_title),
                listOfNotNull(
                    pluralStringResource(R.plurals.free_offer_body, n, n, bytes),
                    stringResource(R.string.free_offer_kept, days),
                    if (s.selection.more) stringResource(R.string.free_offer_more) else null,
                    stringResource(R.string.free_offer_trash),
                ).joinToString("\n\n"),
                stringResource(R.string.free_confirm) to { model.freeUp(s) },
                model::dismissFreeing,
            )
        }
        // No dialog shows while looking or telling.
        FreeStep.Looking, FreeStep.Telling -> Unit
        is FreeStep.Nothing -> {
            val days = step.keepDays
            FreeDialog(
                stringResource(R.string.free_nothing_title),
                stringResource(R.string.free_nothing_body, days),
                onDismiss = model::dismissFreeing,
            )
        }
        is FreeStep.Trash -> {
            // Keyed on the step, so a new Trash step restarts the effect and can prompt again.
            LaunchedEffect(step) {
                // Ask only once per trash request, also across recreation.
                val key = System.identityHashCode(step.request)
                if (asked.value != key) {
                    // Recorded before launching, so a rerun of this effect cannot open a second
                    // system prompt for the same request.
                    asked.value = key
                    confirm.launch(IntentSenderRequest.Builder(step.request).build())
                }
            }
        }
        is FreeStep.Done -> {
            val n = step.count
            val bytes = Formatter.formatShortFileSize(context, step.bytes)
            FreeDialog(
                stringResource(R.string.free_done_title),
                pluralStringResource(R.plurals.free_done_body, n, n, bytes),
                onDismiss = model::dismissFreeing,
            )
        }
        FreeStep.Unavailable -> FreeDialog(
            stringResource(R.string.free_unavailable_title),
            stringResource(R.string.free_unavailable_body),
            onDismiss = model::dismissFreeing,
        )
        is FreeStep.Failed -> FreeDialog(
            stringResource(R.string.free_failed_title),
            step.message,
            onDismiss = model::dismissFreeing,
        )
        FreeStep.Idle -> Unit
    }
}
