package com.obbetia.filamama.backup.ui

import android.text.format.DateUtils
import android.text.format.Formatter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.BackupFace
import com.obbetia.filamama.backup.FreeStep
import com.obbetia.filamama.backup.LocalState
import com.obbetia.filamama.backup.MobileData
import com.obbetia.filamama.backup.R
import java.text.NumberFormat

/** Dernière sauvegarde, une ligne cliquable qui ouvre l'activité. Visible seulement si un envoi a eu lieu. */
@Composable
private fun LastBackup(state: LocalState, now: Long, onOpenActivity: () -> Unit) {
    val ctx = LocalContext.current
    // With no recorded send, nothing is drawn.
    val last = BackupFace.lastSent(state) ?: return
    // The count picks the plural form and is also shown, grouped for the locale, e.g. 1234 as
    // "1,234" in English.
    val count = last.sent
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

/** "Automatique" : le résumé de la planification, qui renvoie aux réglages. */
@Composable
private fun Automatic(state: LocalState, onOpenSettings: () -> Unit) {
    val settings = state.settings
    // Order matters: pausing overrides every setting, and the mobile-data choice is checked before
    // charging-only, so charging-only alone only picks between the two "any network" texts.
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
 * Libérer de l'espace — à la demande. Visible seulement si l'agent annonce "offload".
 * Pendant qu'on regarde ou qu'on annonce le résultat, la ligne est désactivée.
 */
@Composable
private fun FreeUpSpace(model: AppViewModel, state: LocalState) {
    val freeing by model.freeing.collectAsStateWithLifecycle()
    // Null features hide the row, just like a list without "offload".
    val features = state.features ?: return
    if (!features.contains("offload")) return
    // Read once so that busy and the body text always reflect the same step.
    val step = freeing
    // Any step other than these three leaves the row enabled, so tapping it again calls
    // lookForSpace only once the step has left Looking, Telling and Trash.
    val busy = step == FreeStep.Looking || step == FreeStep.Telling || step is FreeStep.Trash
    LinkRow(
        title = stringResource(R.string.free_title),
        body = when (step) {
            FreeStep.Looking -> stringResource(R.string.free_looking)
            // A Trash step shows the same text as Telling, whatever it carries.
            FreeStep.Telling, is FreeStep.Trash -> stringResource(R.string.free_telling)
            else -> stringResource(R.string.free_row_body, state.settings.keepDays)
        },
        iconRes = R.drawable.ic_image_down,
        enabled = !busy,
        maxLines = Int.MAX_VALUE,
        onClick = model::lookForSpace,
    )
}
