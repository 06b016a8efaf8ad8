package com.obbetia.filamama.backup.ui

import android.text.format.Formatter
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.BackupFace
import com.obbetia.filamama.backup.LocalState
import com.obbetia.filamama.backup.Outcome
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.RunState
import com.obbetia.filamama.dmsp.Progress

// Picks the status card to show for the current local state and run state.
@Composable
private fun Standing(
    state: LocalState,
    progress: Progress,
    runState: RunState,
    now: Long,
    onPairAgain: () -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Each pair is content colour first, container colour second. Alerts use the error pair.
    val normal = cs.onSurfaceVariant to cs.surfaceContainerHighest
    val warned = cs.error to cs.errorContainer
    val run = state.lastRun
    // When no run exists yet this is empty, so only the branches after the null check can rely on
    // it naming a time.
    val last = run?.let { relative(it.at, now) } ?: ""
    // Stays null unless coverage is known and BackupFace allows a count for this state, which
    // leaves the header without one.
    val count = state.coverage
        ?.takeIf { BackupFace.showsCount(state, runState) }
        ?.let { countText(it) }

    when {
        // Live run state wins over everything else, so a running or waiting backup is shown even
        // while paused or after a failed last run. Paused in turn hides the last run's outcome.
        runState == RunState.RUNNING -> Running(progress)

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

        run == null -> Head(
            count, R.drawable.ic_cloud_upload, normal,
            stringResource(R.string.hero_never),
            stringResource(R.string.hero_never_body),
        )

        else -> when (run.outcome) {
            Outcome.DONE, Outcome.UP_TO_DATE -> Head(
                count, R.drawable.ic_check,
                MaterialTheme.extra.done to MaterialTheme.extra.doneContainer,
                stringResource(R.string.hero_done),
                stringResource(R.string.hero_checked, last),
            )

            Outcome.SOME_FAILED -> {
                // The first run.failed picks the plural form and the second fills the number in,
                // so 3 gives the "3 items" form.
                Head(
                    count, R.drawable.ic_triangle_alert, warned,
                    pluralStringResource(R.plurals.hero_some_failed, run.failed, run.failed),
                    if (BackupFace.saysWhy(run)) stringResource(
                        R.string.hero_some_failed_body, last,
                        failureText(run.detail, run.code),
                    ) else stringResource(R.string.hero_checked, last),
                    offerFix = true,
                )
                // The header only gives a total, so the failed items are listed below it.
                FailedItems(state.failedItems, run.failed)
            }

            Outcome.FULL -> {
                // Formatter needs a Context to format the byte counts for the current locale.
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

            Outcome.WAITING_FOR_WIFI -> Head(
                count, R.drawable.ic_wifi_off, normal,
                pluralStringResource(R.plurals.hero_wifi_wait, run.waiting, run.waiting),
                stringResource(R.string.hero_wifi_wait_body, last),
            )

            Outcome.NOT_HOME -> {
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

            // No time is shown because the body text takes no argument for it.
            Outcome.REMOVED -> {
                Head(
                    count, R.drawable.ic_triangle_alert, warned,
                    stringResource(R.string.hero_removed),
                    stringResource(R.string.hero_removed_body),
                )
                // A removed pairing can't be fixed by retrying, so the only action offered is
                // pairing again.
                Button(onClick = onPairAgain) { Text(stringResource(R.string.item_pair_again)) }
            }

            // This keeps the normal colours even though it uses the alert icon.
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

            Outcome.FAILED -> Head(
                count, R.drawable.ic_triangle_alert, warned,
                stringResource(R.string.hero_failed),
                stringResource(R.string.hero_failed_body, last, failureText(run.detail, run.code)),
                offerFix = true,
            )

            Outcome.STOPPED -> Head(
                count, R.drawable.ic_circle_pause, normal,
                stringResource(R.string.activity_stopped_by_you),
                stringResource(R.string.hero_stopped_body, last),
            )
        }
    }
}
