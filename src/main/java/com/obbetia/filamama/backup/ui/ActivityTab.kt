/*
 * Renders the backup activity screen from the app model's local state. ActivityTab picks the runs
 * to show, falling back to the single last run when there is no log. It buckets those runs by
 * local calendar day and emits a header and then one row per run; with nothing to show it draws
 * Empty instead. RunRow turns each run's outcome into an icon tint, a headline and an optional
 * detail line, and keeps no state of its own.
 */
package com.obbetia.filamama.backup.ui

import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.LastRun
import com.obbetia.filamama.backup.Outcome
import com.obbetia.filamama.backup.R
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId

/**
 * The log of backup runs, grouped under day headers. A run that sent nothing shows the
 * up-to-date line rather than a zero count. An empty log shows an empty state instead of a
 * blank page.
 */
@Composable
fun ActivityTab(model: AppViewModel, padding: PaddingValues) {
    // The screen recomposes whenever model.local emits, and collection pauses while the lifecycle
    // is below STARTED.
    val state by model.local.collectAsStateWithLifecycle()
    // Without a run log, fall back to the single last run, if any.
    val runs = state.runs.ifEmpty { listOfNotNull(state.lastRun) }

    // This is reached only when the log is empty and lastRun is null as well.
    if (runs.isEmpty()) {
        Empty(padding)
        return
    }

    // Days are cut in the device's time zone. A run at 23:30 and one at 00:15 the next morning
    // fall under two separate headers.
    val zone = ZoneId.systemDefault()
    // groupBy keeps days in the order they first appear and keeps each day's runs in their
    // original order, so screen order follows state.runs. Each date occurs once, so header keys
    // never collide.
    val byDay = runs.groupBy { Instant.ofEpochMilli(it.at).atZone(zone).toLocalDate() }
    // Captured once rather than per row.
    val now = System.currentTimeMillis()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = padding,
    ) {
        for ((day, events) in byDay) {
            // Every run in a group shares one local date, so the first run's timestamp stands for
            // the header. The epoch-day key keeps the header's identity stable when runs are added
            // above it.
            item(key = day.toEpochDay()) { Day(events.first().at, now) }
            // Run rows get no key, so Compose tracks them by position within the list.
            items(events) { RunRow(it) }
        }
    }
}

/** The day header above a group of runs, marked as a heading for accessibility. */
@Composable
private fun Day(at: Long, now: Long) {
    // Each header receives the same now captured in ActivityTab, so every day in one composition
    // is named against the same instant.
    Text(
        dayName(at, now),
        Modifier.padding(start = gutter, end = gutter, top = 16.dp, bottom = 4.dp).semantics { heading() },
        style = MaterialTheme.typography.titleMedium,
    )
}

/** One recorded run: an icon tinted by outcome, a headline, and the time with any detail. */
@Composable
private fun RunRow(run: LastRun) {
    val ctx = LocalContext.current
    val scheme = MaterialTheme.colorScheme

    // Neither when (run.outcome) below has an else branch, so a new Outcome value has to be added
    // to both before this compiles.
    val (icon, tone) = when (run.outcome) {
        Outcome.DONE, Outcome.UP_TO_DATE -> R.drawable.ic_circle_check to MaterialTheme.extra.done

        Outcome.SOME_FAILED, Outcome.OTHER_SERVER, Outcome.REMOVED,
        Outcome.FAILED, Outcome.FULL,
        -> R.drawable.ic_triangle_alert to scheme.error

        Outcome.NOT_HOME, Outcome.CONNECTION_LOST, Outcome.WAITING_FOR_WIFI ->
            R.drawable.ic_wifi_off to scheme.onSurfaceVariant

        Outcome.NO_PERMISSION -> R.drawable.ic_triangle_alert to scheme.onSurfaceVariant
        Outcome.STOPPED -> R.drawable.ic_circle_pause to scheme.onSurfaceVariant
    }

    val headline = when (run.outcome) {
        // With sent = 1234 and bytesSent = 5_000_000, the plural is chosen by 1234. Its arguments
        // are the grouped count, such as "1,234" in a US locale, and a short size string.
        Outcome.DONE, Outcome.UP_TO_DATE -> if (run.sent > 0) {
            pluralStringResource(
                R.plurals.sent_summary,
                run.sent,
                NumberFormat.getIntegerInstance().format(run.sent),
                Formatter.formatShortFileSize(ctx, run.bytesSent),
            )
        } else {
            stringResource(R.string.activity_up_to_date)
        }

        // The failed count both selects the plural form and fills its placeholder.
        Outcome.SOME_FAILED -> pluralStringResource(R.plurals.activity_some_failed, run.failed, run.failed)
        Outcome.OTHER_SERVER -> stringResource(R.string.activity_other_server)
        Outcome.REMOVED -> stringResource(R.string.activity_removed)
        Outcome.FAILED -> stringResource(R.string.activity_stopped)
        Outcome.FULL -> stringResource(R.string.activity_full)
        Outcome.NOT_HOME -> stringResource(R.string.activity_not_home)
        Outcome.CONNECTION_LOST -> stringResource(R.string.activity_connection_lost)
        // With something sent, the headline is the sent summary; otherwise it counts what is
        // waiting for Wi-Fi.
        Outcome.WAITING_FOR_WIFI -> if (run.sent > 0) {
            // This builds the same sent summary as the DONE branch. The waiting count then moves
            // to the detail line below.
            pluralStringResource(
                R.plurals.sent_summary,
                run.sent,
                NumberFormat.getIntegerInstance().format(run.sent),
                Formatter.formatShortFileSize(ctx, run.bytesSent),
            )
        } else {
            // When nothing was sent, the waiting count becomes the headline and the detail stays
            // empty.
            pluralStringResource(R.plurals.activity_wifi_wait, run.waiting, run.waiting)
        }

        Outcome.NO_PERMISSION -> stringResource(R.string.activity_no_permission)
        Outcome.STOPPED -> stringResource(R.string.activity_stopped_by_you)
    }

    // Only the clock time is formatted, because the date is already given by the day header.
    val time = DateUtils.formatDateTime(ctx, run.at, DateUtils.FORMAT_SHOW_TIME)
    // Branch order matters. WAITING_FOR_WIFI and FULL are settled before detail and code are
    // checked, so any detail or code on those runs is never shown.
    val detail = when {
        // When the headline shows what was sent, the waiting count goes into the detail.
        run.outcome == Outcome.WAITING_FOR_WIFI ->
            if (run.sent > 0) pluralStringResource(R.plurals.activity_wifi_wait, run.waiting, run.waiting) else null

        // The headline already says the storage is full; the raw error is not repeated.
        run.outcome == Outcome.FULL -> null

        // This branch runs when at least one of detail or code is present; the other may still be
        // null when passed.
        run.detail != null || run.code != null -> failureText(run.detail, run.code)
        else -> null
    }

    Row(
        Modifier.fillMaxWidth().heightIn(min = 72.dp).padding(horizontal = gutter, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative and has no content description, because the headline already
        // states the outcome.
        Icon(painterResource(icon), contentDescription = null, tint = tone)
        Column(Modifier.weight(1f)) {
            // Tabular numerals give every digit the same width, so counts line up from row to row.
            Text(headline, style = MaterialTheme.typography.bodyLarge.copy(fontFeatureSettings = "tnum"))
            // The time and any detail are selectable so they can be copied.
            SelectionContainer {
                // With a detail, the time and detail are joined through activity_time_detail;
                // without one, the bare time is shown.
                Text(
                    detail?.let { stringResource(R.string.activity_time_detail, time, it) } ?: time,
                    color = scheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/** Shown when no run has been recorded yet. */
@Composable
private fun Empty(padding: PaddingValues) {
    // The scaffold padding is applied first, then a double gutter on each side. The 12 dp spacing
    // is centred vertically, so the group sits in the middle of the screen.
    Column(
        Modifier.fillMaxSize().padding(padding).padding(horizontal = gutter * 2),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Badge gets the history icon, a foreground colour and a background colour.
        Badge(
            R.drawable.ic_history,
            MaterialTheme.colorScheme.onSurfaceVariant,
            MaterialTheme.colorScheme.surfaceContainerHighest,
        )
        Text(
            stringResource(R.string.activity_empty_title),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.headlineSmall,
        )
        Text(
            stringResource(R.string.activity_empty_body),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
