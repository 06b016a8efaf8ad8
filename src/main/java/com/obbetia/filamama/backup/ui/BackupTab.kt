/*
 * Draws the backup screen from the view model's local state, live progress, run state and free-up
 * step, each collected as lifecycle-aware Compose state. BackupTab stacks a scrolling column and a
 * fixed action button. The column holds the status card, the permission prompts and the update
 * panel, and, when no run is in progress, the rows for last backup, freeing space and the
 * schedule. Standing turns the run state and the last run's outcome into one Head card, or into
 * Running while a backup is live. Freeing space moves in steps: the row calls lookForSpace,
 * FreeUpDialogs shows a dialog for each FreeStep the model publishes, and the answer to the system
 * trash prompt goes back through trashAnswered. The only state kept here is UI state, such as
 * whether a dialog is open and which trash request was already launched. Every action is handed to
 * a model method.
 */
package com.obbetia.filamama.backup.ui

import android.app.Activity.RESULT_OK
import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.IntentSenderRequest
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
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.AvailableUpdate
import com.obbetia.filamama.backup.BackupFace
import com.obbetia.filamama.backup.Coverage
import com.obbetia.filamama.backup.FailedItem
import com.obbetia.filamama.backup.FreeStep
import com.obbetia.filamama.backup.LocalState
import com.obbetia.filamama.backup.MobileData
import com.obbetia.filamama.backup.Notifications
import com.obbetia.filamama.backup.Outcome
import com.obbetia.filamama.backup.Permissions
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.RunState
import com.obbetia.filamama.backup.Updates
import com.obbetia.filamama.dmsp.OFFLOAD
import com.obbetia.filamama.dmsp.Phase
import com.obbetia.filamama.dmsp.Progress
import java.text.NumberFormat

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
    // The context is used only to start the app-settings and background-permission activities from
    // the prompts below.
    val context = LocalContext.current
    // The three flows are collected with collectAsStateWithLifecycle, so collection pauses while
    // the screen is below the started state. Each new value recomposes the parts that read it.
    val local by model.local.collectAsStateWithLifecycle()
    val progress by model.progress.collectAsStateWithLifecycle()
    val run by model.runState.collectAsStateWithLifecycle()
    // The code here reads canRead, onlyPicked and inBackground from this holder, and calls recheck
    // after the system permission dialog returns.
    val permission = rememberPermissions()
    // The launcher is registered during composition so the Allow button can launch it later. The
    // callback ignores the per-permission result map and re-reads the grants through recheck
    // instead.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        permission.recheck()
        // Re-read the grants, then let the model act on the answer.
        model.permissionsAnswered()
    }
    // A single now is passed to the status card and to the last-backup row, so their relative
    // times are measured from the same instant.
    val now = rememberNow()

    // The outer column takes the scaffold's padding. Its first child has weight 1, so the scroll
    // area takes whatever height the action button leaves.
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Everything above the action scrolls; the action does not, so it
        // always stays on screen.
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(top = 16.dp, bottom = 16.dp),
        ) {
            // Only this group gets the horizontal gutter and the 16 dp spacing. The rows added
            // after it sit outside this column.
            Column(
                Modifier.padding(horizontal = gutter),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The model's unpair is handed to the status card as its pair-again action, which
                // only the REMOVED outcome shows.
                Standing(local, progress, run, now, model::unpair)

                // Ask for read access when it is missing or only covers
                // picked items.
                if (!permission.canRead || permission.onlyPicked) Ask(
                    title = stringResource(R.string.permission_title),
                    body = stringResource(
                        if (permission.onlyPicked) R.string.permission_partial
                        else R.string.permission_body,
                    ),
                    allow = {
                        ask.launch(Permissions.toRequest())
                    },
                    settings = { context.startActivity(Permissions.appSettings(context)) },
                )
                // Background access is asked for only once reading is granted.
                if (permission.canRead && !permission.inBackground) Ask(
                    title = stringResource(R.string.background_title),
                    body = stringResource(R.string.background_body),
                    allow = { context.startActivity(Permissions.backgroundRequest(context)) },
                )
                // The update panel appears only while the local state holds an available update.
                local.update?.let { UpdatePanel(model, it) }
            }

            // During a run, the scroll area shows only the status card, the prompts and the update
            // panel. The history, free-up and schedule rows come back for any other run state.
            if (run != RunState.RUNNING) {
                Spacer(Modifier.height(8.dp))
                LastBackup(local, now, onOpenActivity)
                // Freeing space is offered only with full read access, so it stays hidden when
                // access covers only picked items.
                if (permission.canRead && !permission.onlyPicked) FreeUpSpace(model, local)
                Automatic(local, onOpenSettings)
            }
        }

        // The dialogs are composed outside the scroll area and are not tied to the run state. A
        // dialog for the current free-up step therefore appears even while a run hides the free-up
        // row.
        FreeUpDialogs(model)

        // The one deliberate act: full width, outside the scroll.
        val mod = Modifier
            .padding(horizontal = gutter, vertical = 12.dp)
            .fillMaxWidth()
            .heightIn(min = 48.dp)
        // BackupFace.action chooses the button from the local state and the run state. A null
        // result leaves no button, and the weighted scroll area then fills the whole column.
        when (BackupFace.action(local, run)) {
            // BACK_UP, BACK_UP_QUIETLY and RESUME all call backUpNow and stay disabled until
            // reading is granted; only the label and button style differ.
            BackupFace.Action.BACK_UP ->
                Button(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.backup_now))
                }
            BackupFace.Action.BACK_UP_QUIETLY ->
                FilledTonalButton(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.backup_now))
                }
            BackupFace.Action.RESUME ->
                Button(onClick = { model.backUpNow() }, modifier = mod, enabled = permission.canRead) {
                    Text(stringResource(R.string.backup_resume))
                }
            // Stop is not gated on permission, so a running backup can always be stopped.
            BackupFace.Action.STOP ->
                OutlinedButton(onClick = { model.stop() }, modifier = mod) {
                    Text(stringResource(R.string.backup_stop))
                }
            null -> Unit
        }
    }
}

// Picks the status card to show for the current local state and run state.
@Composable
private fun Standing(
    state: LocalState,
    progress: Progress?,
    runState: RunState,
    now: Long,
    onPairAgain: () -> Unit,
) {
    // Each tone pair is passed to Badge as its first and second colour: the normal pair, the
    // warning pair, and the done pair in the DONE branch.
    val cs = MaterialTheme.colorScheme
    val normal = cs.onSurfaceVariant to cs.surfaceContainerHighest
    val warned = cs.error to cs.errorContainer
    val run = state.lastRun
    // The relative time of the last run falls back to an empty string when there is none. This
    // lets the paused body still format when no run exists.
    val last = run?.let { relative(it.at, now) } ?: ""
    // The count line appears only when coverage is known and BackupFace.showsCount allows it. A
    // null count makes Head skip that line.
    val count = state.coverage
        ?.takeIf { BackupFace.showsCount(state, runState) }
        ?.let { countText(it) }

    when {
        // The order of the branches sets priority: a live or waiting run state wins over pause,
        // and pause wins over the last outcome. For example, a paused app whose last run FAILED
        // shows the paused card.
        runState == RunState.RUNNING -> Running(progress)

        // The waiting body text is chosen by BackupFace.waitingBody from the current settings.
        runState == RunState.WAITING -> Head(
            count, R.drawable.ic_wifi_off, normal,
            stringResource(R.string.hero_waiting),
            stringResource(BackupFace.waitingBody(state.settings)),
        )

        state.paused -> Head(
            count, R.drawable.ic_circle_pause, normal,
            stringResource(R.string.hero_paused),
            stringResource(R.string.hero_paused_body, last),
        )

        // A null last run means no backup has run yet, so the never-backed-up card is shown.
        run == null -> Head(
            count, R.drawable.ic_cloud_upload, normal,
            stringResource(R.string.hero_never),
            stringResource(R.string.hero_never_body),
        )

        else -> when (run.outcome) {
            // A completed run and an already up-to-date run share the same done card, tinted with
            // the theme's done colours.
            Outcome.DONE, Outcome.UP_TO_DATE -> Head(
                count, R.drawable.ic_check,
                MaterialTheme.extra.done to MaterialTheme.extra.doneContainer,
                stringResource(R.string.hero_done),
                stringResource(R.string.hero_checked, last),
            )

            // The number of failures is both the plural quantity and the number shown.
            // BackupFace.saysWhy decides whether the body includes the failure text or just the
            // check time. The body is selectable so the text can be copied.
            Outcome.SOME_FAILED -> {
                Head(
                    count, R.drawable.ic_triangle_alert, warned,
                    pluralStringResource(R.plurals.hero_some_failed, run.failed, run.failed),
                    if (BackupFace.saysWhy(run)) stringResource(
                        R.string.hero_some_failed_body, last,
                        failureText(run.detail, run.code),
                    ) else stringResource(R.string.hero_checked, last),
                    selectable = true,
                )
                // Below the card, a button lists the failed items. FailedItems draws nothing when
                // the list is empty.
                FailedItems(state.failedItems, run.failed)
            }

            // The context is needed here only to format the quota's byte sizes.
            Outcome.FULL -> {
                val context = LocalContext.current
                Head(
                    count, R.drawable.ic_triangle_alert, warned,
                    stringResource(R.string.hero_full),
                    // Shows used and total space when the quota is known
                    BackupFace.fullUse(run.quota)?.let {
                        stringResource(
                            R.string.hero_full_body,
                            Formatter.formatShortFileSize(context, it.first),
                            Formatter.formatShortFileSize(context, it.second),
                            last,
                        )
                    } ?: stringResource(R.string.hero_full_body_unknown, last),
                )
                FailedItems(state.failedItems, run.failed)
            }

            // The number of items waiting for Wi-Fi sets both the plural form and the count in the
            // title.
            Outcome.WAITING_FOR_WIFI -> Head(
                count, R.drawable.ic_wifi_off, normal,
                pluralStringResource(R.plurals.hero_wifi_wait, run.waiting, run.waiting),
                stringResource(R.string.hero_wifi_wait_body, last),
            )

            Outcome.NOT_HOME -> {
                // BackupFace.notReached returns a pair of string resource ids from the settings.
                // The body id is formatted with the last-run time.
                val (hero, body) = BackupFace.notReached(state.settings)
                Head(
                    count, R.drawable.ic_wifi_off, normal,
                    stringResource(hero), stringResource(body, last),
                )
            }

            Outcome.OTHER_SERVER -> Head(
                count, R.drawable.ic_triangle_alert, warned,
                stringResource(R.string.hero_other_server),
                stringResource(R.string.hero_other_server_body, last),
            )

            Outcome.REMOVED -> {
                Head(
                    count, R.drawable.ic_triangle_alert, warned,
                    stringResource(R.string.hero_removed),
                    stringResource(R.string.hero_removed_body),
                )
                // The pair-again button is shown only for a removed device, beneath its card.
                Button(onClick = onPairAgain) { Text(stringResource(R.string.pair_again)) }
            }

            // This outcome shows the alert icon but uses the normal tones, not the error ones.
            Outcome.NO_PERMISSION -> Head(
                count, R.drawable.ic_triangle_alert, normal,
                stringResource(R.string.hero_no_permission),
                stringResource(R.string.hero_no_permission_body),
            )

            Outcome.CONNECTION_LOST -> Head(
                count, R.drawable.ic_wifi_off, normal,
                stringResource(R.string.hero_connection_lost),
                stringResource(R.string.hero_connection_lost_body, last),
            )

            // The failure body is selectable so its detail text can be copied.
            Outcome.FAILED -> Head(
                count, R.drawable.ic_triangle_alert, warned,
                stringResource(R.string.hero_failed),
                stringResource(R.string.hero_failed_body, last, failureText(run.detail, run.code)),
                selectable = true,
            )

            // A run stopped from the app is shown with the pause icon and normal tones.
            Outcome.STOPPED -> Head(
                count, R.drawable.ic_circle_pause, normal,
                stringResource(R.string.activity_stopped_by_you),
                stringResource(R.string.hero_stopped_body, last),
            )
        }
    }
}

/** A face's header: tinted badge, title, optional count, body (selectable when needed). */
@Composable
private fun Head(
    count: String?,
    icon: Int,
    tones: Pair<Color, Color>,
    title: String,
    body: String,
    selectable: Boolean = false,
) {
    // The 8 dp spacing applies on both sides of the Spacer below. Badge to title therefore
    // measures 8 + 8 + 8 = 24 dp, while the other gaps stay at 8 dp.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Badge(icon, tones.first, tones.second)
        Spacer(Modifier.height(8.dp))
        Moment(title)
        if (count != null) {
            // The "tnum" font feature asks for tabular figures, so the digits keep equal widths as
            // the count changes.
            Text(
                text = count,
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"),
            )
        }
        // Only selectable bodies are wrapped in a SelectionContainer. Both branches otherwise draw
        // the same text style and colour.
        if (selectable) SelectionContainer { Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge) }
        else Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyLarge)
    }
}

/** The coverage count, formatted for the locale. */
@Composable
private fun countText(coverage: Coverage): String {
    // The formatter uses the default locale's grouping. With held = 1200 and inFilamama = 950, an
    // English locale formats them as "1,200" and "950".
    val numbers = NumberFormat.getIntegerInstance()
    // The all variant shows only held. The some variant passes inFilamama first and held second.
    // Both variants use held as the plural quantity.
    return if (BackupFace.countsAll(coverage)) {
        pluralStringResource(R.plurals.hero_count_all, coverage.held, numbers.format(coverage.held))
    } else {
        pluralStringResource(
            R.plurals.hero_count_some,
            coverage.held,
            numbers.format(coverage.inFilamama),
            numbers.format(coverage.held),
        )
    }
}

/** Last backup, a clickable row that opens the Activity tab. Visible only if a send has taken place. */
@Composable
private fun LastBackup(state: LocalState, now: Long, onOpenActivity: () -> Unit) {
    val ctx = LocalContext.current
    // When BackupFace.lastSent finds no send, the function returns before drawing anything.
    val last = BackupFace.lastSent(state) ?: return
    // The number sent is used both as the plural quantity and as the number shown, next to the
    // formatted byte total.
    val count = last.sent
    // The value joins a day name measured against now, the time of day only (FORMAT_SHOW_TIME),
    // and the sent summary.
    LinkRow(
        title = stringResource(R.string.backup_last),
        body = stringResource(
            R.string.backup_last_value,
            dayName(last.at, now),
            DateUtils.formatDateTime(ctx, last.at, DateUtils.FORMAT_SHOW_TIME),
            pluralStringResource(R.plurals.sent_summary, count, NumberFormat.getIntegerInstance().format(count), Formatter.formatShortFileSize(ctx, last.bytesSent)),
        ),
        iconRes = R.drawable.ic_history,
        maxLines = Int.MAX_VALUE,
        onClick = onOpenActivity,
    )
}

/** "Automatic backup": the schedule summary, which leads to the settings. */
@Composable
private fun Automatic(state: LocalState, onOpenSettings: () -> Unit) {
    val settings = state.settings
    // Pause is checked first. Next the mobile-data mode picks the wording, and each mode pairs
    // with a charging variant. For example, PHOTOS with chargingOnly set gives
    // schedule_photos_mobile_charging. Any other mobile-data value falls through to the
    // charging-only or any-network text.
    val scheduleValue = when {
        state.paused -> R.string.schedule_paused
        settings.onMobileData == MobileData.NOTHING ->
            if (settings.chargingOnly) R.string.schedule_wifi_charging else R.string.schedule_wifi
        settings.onMobileData == MobileData.PHOTOS ->
            if (settings.chargingOnly) R.string.schedule_photos_mobile_charging else R.string.schedule_photos_mobile
        settings.chargingOnly -> R.string.schedule_any_charging
        else -> R.string.schedule_any
    }
    LinkRow(
        title = stringResource(R.string.backup_automatic),
        body = stringResource(scheduleValue),
        iconRes = R.drawable.ic_clock,
        maxLines = Int.MAX_VALUE,
        onClick = onOpenSettings,
    )
}

/**
 * Free up space, on demand. Visible only if the server advertises "offload".
 * While looking or telling the result, the row is disabled.
 */
@Composable
private fun FreeUpSpace(model: AppViewModel, state: LocalState) {
    // The free-up step is collected before the feature checks, so the row text tracks the model's
    // step.
    val freeing by model.freeing.collectAsStateWithLifecycle()
    // Null features hide the row, as does a feature list without OFFLOAD.
    val features = state.features ?: return
    if (!features.contains(OFFLOAD)) return
    val step = freeing
    // Looking, Telling and any Trash step count as busy. The row is then passed enabled = false,
    // so lookForSpace cannot be started again mid-flow.
    val busy = step == FreeStep.Looking || step == FreeStep.Telling || step is FreeStep.Trash
    LinkRow(
        title = stringResource(R.string.free_title),
        body = when (step) {
            FreeStep.Looking -> stringResource(R.string.free_looking)
            // While the system trash confirmation is pending, the row shows the same text as
            // Telling.
            FreeStep.Telling, is FreeStep.Trash -> stringResource(R.string.free_telling)
            else -> stringResource(R.string.free_row_body, state.settings.keepDays)
        },
        iconRes = R.drawable.ic_image_down,
        enabled = !busy,
        maxLines = Int.MAX_VALUE,
        onClick = model::lookForSpace,
    )
}

// Picks which free-up-space dialog to show for the current step of the backup tab.
@Composable
private fun FreeUpDialogs(model: AppViewModel) {
    // The same freeing flow as in FreeUpSpace is read here to choose the dialog.
    val step = model.freeing.collectAsStateWithLifecycle().value
    val context = LocalContext.current

    // The system's own confirmation behind the trash step.
    val asked = rememberSaveable { mutableStateOf<Int?>(null) }
    // The callback reads the model's current step at answer time, not a captured one. It does
    // nothing if that step is no longer Trash. RESULT_OK reports true, and any other result code,
    // including cancel, reports false.
    val confirm = rememberLauncherForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { result ->
        (model.freeing.value as? FreeStep.Trash)?.let { model.trashAnswered(it, result.resultCode == RESULT_OK) }
    }
    when (step) {
        is FreeStep.Offer -> {
            // The number of selected items is both the plural quantity and the number shown. The
            // byte total is formatted for the locale.
            val n = step.selection.items.size
            val bytes = Formatter.formatShortFileSize(context, step.selection.bytes)
            // The paragraphs are joined by blank lines, and listOfNotNull drops the "more"
            // paragraph when selection.more is false. Confirm calls freeUp with this offer, while
            // cancel or dismiss calls dismissFreeing.
            FreeDialog(
                stringResource(R.string.free_offer_title),
                listOfNotNull(
                    pluralStringResource(R.plurals.free_offer_body, n, n, bytes),
                    stringResource(R.string.free_offer_kept, step.keepDays),
                    if (step.selection.more) stringResource(R.string.free_offer_more) else null,
                    stringResource(R.string.free_offer_trash),
                ).joinToString("\n\n"),
                stringResource(R.string.free_confirm) to { model.freeUp(step) },
                model::dismissFreeing,
            )
        }
        // These steps show no dialog. The free-up row's text shows their progress instead.
        FreeStep.Looking, FreeStep.Telling -> Unit
        is FreeStep.Nothing -> {
            FreeDialog(
                stringResource(R.string.free_nothing_title),
                stringResource(R.string.free_nothing_body, step.keepDays),
                onDismiss = model::dismissFreeing,
            )
        }
        is FreeStep.Trash -> {
            // The effect is keyed on the step, so it restarts for each new Trash step and after
            // recreation.
            LaunchedEffect(step) {
                // Ask only once per trash request, also across recreation.
                val key = System.identityHashCode(step.request)
                // The saved key survives recreation, so a restarted effect for a request it
                // already launched skips the launch.
                if (asked.value != key) {
                    asked.value = key
                    // The step's request is wrapped in an IntentSenderRequest and launched. Its
                    // answer arrives in the confirm callback above.
                    confirm.launch(IntentSenderRequest.Builder(step.request).build())
                }
            }
        }
        is FreeStep.Done -> {
            // The number freed is both the plural quantity and the number shown, next to the
            // formatted bytes.
            val n = step.count
            val bytes = Formatter.formatShortFileSize(context, step.bytes)
            FreeDialog(
                stringResource(R.string.free_done_title),
                pluralStringResource(R.plurals.free_done_body, n, n, bytes),
                onDismiss = model::dismissFreeing,
            )
        }
        // This dialog and the Failed one below have no confirm action, so each shows only OK,
        // which dismisses the step.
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
        // An idle step shows no dialog.
        FreeStep.Idle -> Unit
    }
}

// Dialog with a title and body; shows a dismiss button only when a confirm action is given.
@Composable
private fun FreeDialog(
    title: String,
    body: String,
    confirm: Pair<String, () -> Unit>? = null,
    onDismiss: () -> Unit,
) {
    // With a confirm pair, the confirm button uses the pair's label and action, and Cancel calls
    // onDismiss. Without it, one OK button calls onDismiss. A tap outside or the back gesture also
    // calls onDismiss.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            if (confirm != null) {
                TextButton(onClick = confirm.second) { Text(confirm.first) }
            } else {
                TextButton(onClick = onDismiss) { Text(stringResource(R.string.ok)) }
            }
        },
        dismissButton = if (confirm != null) {
            { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } }
        } else null,
        title = { Text(title) },
        text  = { Text(body) },
        containerColor = MaterialTheme.extra.dialog,
    )
}

/**
 * Shows a button that opens a dialog of the failed items. The total failed for the run can exceed
 * the items listed, and the surplus is reported as a count.
 */
@Composable
private fun FailedItems(
    items: List<FailedItem>,
    failed: Int,
) {
    if (items.isEmpty()) return
    // The open flag survives recreation, so an open list stays open after a configuration change.
    var showDialog by rememberSaveable { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) {
        Text(stringResource(R.string.failed_show))
    }
    if (showDialog) {
        // Items with a null name are shown with this fallback text.
        val unnamed       = stringResource(R.string.failed_unnamed)
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = {
                TextButton(onClick = { showDialog = false }) {
                    Text(stringResource(R.string.ok))
                }
            },
            title = {
                Text(stringResource(R.string.failed_title))
            },
            text = {
                SelectionContainer {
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
                                // Null parts are dropped before joining with " · ". With a null
                                // folder, only the failure text appears, without a separator. An
                                // empty message is passed to failureText as null.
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
                            // This line reports only the remainder. For example, 25 failed with 20
                            // listed shows a plural for 5 more.
                            Text(
                                text = pluralStringResource(R.plurals.failed_more, failed - items.size, failed - items.size),
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            },
            containerColor = MaterialTheme.extra.dialog
        )
    }
}

@Composable private fun Running(progress: Progress?) {
    val context = LocalContext.current
    // The locale's integer formatter is used for the done and total counts below.
    val intFormat = NumberFormat.getIntegerInstance()
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Badge(R.drawable.ic_cloud_upload,
            MaterialTheme.colorScheme.onPrimaryContainer, MaterialTheme.colorScheme.primaryContainer)
        Spacer(Modifier.height(8.dp))
        Moment(stringResource(R.string.hero_running))
        // Phase first; then the counted numbers with a determinate bar, or an
        // indeterminate bar while checking or when there is no total yet.
        when {
            // Before the first progress value arrives, only a starting text is shown.
            progress == null -> Text(stringResource(R.string.status_starting),
                style = MaterialTheme.typography.bodyLarge)
            // While checking, or when the total is still 0, the counts are shown with an
            // indeterminate bar. For example, done 0 of total 0 never draws a determinate bar.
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
                // The bar's fraction is computed by Notifications.fraction from the same progress
                // value.
                LinearProgressIndicator(
                    progress = { Notifications.fraction(progress) },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                )
                // Bytes are a second line, shown only when a total size is known.
                if (progress.bytesTotal > 0L) {
                    // The byte line reuses the counted-sending format with formatted sizes in
                    // place of file counts.
                    Text(stringResource(R.string.status_sending_counted,
                        Formatter.formatShortFileSize(context, progress.bytesSent),
                        Formatter.formatShortFileSize(context, progress.bytesTotal)),
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        // The running body text is shown under every progress state.
        Text(stringResource(R.string.hero_running_body),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Draws a permission panel on the primary container colour. Allow is always shown, while the
 * settings link appears only when an action is given. The read prompt passes one, but the
 * background prompt does not.
 */
@Composable private fun Ask(title: String, body: String, allow: () -> Unit,
                            settings: (() -> Unit)? = null) {
    Panel(color = MaterialTheme.colorScheme.primaryContainer) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Medium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(4.dp))
            Button(onClick = allow) { Text(stringResource(R.string.permission_allow)) }
            if (settings != null) TextButton(settings) {
                Text(stringResource(R.string.permission_settings))
            }
        }
    }
}

/// Offers to install the available update and shows why the last attempt failed, if it did.
@Composable
private fun UpdatePanel(model: AppViewModel, update: AvailableUpdate) {
    // A non-null problem adds a selectable error line with the reason the last install failed.
    val problem by model.updateProblem.collectAsStateWithLifecycle()
    val installing by model.installing.collectAsStateWithLifecycle()
    // The handler returned here becomes the install button's click action.
    val install = rememberUpdateInstaller(model)

    Panel {
        Column(
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(R.string.update_title),
                style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
            )
            Text(
                stringResource(R.string.update_body, Updates.label(update)),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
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
        // The button is disabled while installing, and its label switches to the installing text
        // for that time.
        OutlinedButton(install, enabled = !installing) {
            Text(
                stringResource(
                    if (installing) R.string.update_installing else R.string.update_action
                )
            )
        }
    }
}
