/*
 * Draws the settings tab as one scrolling column of rows fed by the model's local state, the
 * client's pairing and the permission state. Toggles and the row taps that open dialogs call the
 * model's setters or start system settings screens. The values then flow back through model.local
 * and redraw the rows. Three saveable flags open the mobile-data, keep-days and unpair dialogs,
 * which sit outside the column. Each choice in a dialog clears its flag before calling the model,
 * so the dialog closes on the same tap.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.KEEP_DAYS_CHOICES
import com.obbetia.filamama.backup.MobileData
import com.obbetia.filamama.backup.Permissions
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.Updates
import com.obbetia.filamama.dmsp.ClientState
import com.obbetia.filamama.dmsp.safetyCode

/**
 * The settings: when to back up, how long to keep what is backed up, the permissions, the
 * pairing and the app itself.
 */
@Composable
fun SettingsTab(model: AppViewModel, client: ClientState, padding: PaddingValues) {
    val context = LocalContext.current
    // Collection pauses while the lifecycle is below started, and settings is re-read from each
    // new value.
    val local by model.local.collectAsStateWithLifecycle()
    val settings = local.settings
    val permission = rememberPermissions()
    val install = rememberUpdateInstaller(model)
    // Read once per context. versionName may be null, which shows as an empty value rather than
    // failing.
    val version = remember(context) {
        @Suppress("DEPRECATION")
        context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
    }
    // rememberSaveable keeps an open dialog open across a rotation or a recreated activity.
    var mobile by rememberSaveable { mutableStateOf(false) }
    var keep by rememberSaveable { mutableStateOf(false) }
    var unpairing by rememberSaveable { mutableStateOf(false) }

    Column(Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())) {
        Section(stringResource(R.string.settings_when))
        Setting(stringResource(R.string.settings_mobile), stringResource(mobileTitle(settings.onMobileData))) { mobile = true }
        // The model setter is passed straight as onChange, so the switch shows the new value only
        // once model.local emits it.
        Toggle(stringResource(R.string.settings_charging), stringResource(R.string.settings_charging_body), settings.chargingOnly, model::setChargingOnly)
        Toggle(stringResource(R.string.settings_home), stringResource(R.string.settings_home_body), settings.homeOnly, model::setHomeOnly)

        Section(stringResource(R.string.settings_free))
        Note(stringResource(R.string.settings_free_body))
        // keepDays fills the format argument of the string, the same string each choice in the
        // keep dialog uses.
        Setting(stringResource(R.string.settings_keep), stringResource(R.string.settings_keep_value, settings.keepDays)) { keep = true }

        Section(stringResource(R.string.settings_permissions))
        Setting(
            stringResource(R.string.settings_photos),
            stringResource(
                when {
                    // onlyPicked is tested first, so partial access shows as some photos even when
                    // canRead is also true.
                    permission.onlyPicked -> R.string.settings_photos_some
                    permission.canRead -> R.string.settings_photos_all
                    else -> R.string.settings_not_allowed
                },
            ),
        ) { context.startActivity(Permissions.appSettings(context)) }
        Setting(stringResource(R.string.settings_audio), allowed(permission.canReadAudio)) {
            context.startActivity(Permissions.appSettings(context))
        }
        Setting(stringResource(R.string.settings_notifications), allowed(permission.canNotify)) {
            context.startActivity(Permissions.notificationSettings(context))
        }
        Setting(stringResource(R.string.settings_background), allowed(permission.inBackground)) {
            context.startActivity(Permissions.backgroundRequest(context))
        }

        Section(stringResource(R.string.settings_filamama))
        // The safety code and phone rows appear only while the client holds a server or a device,
        // and they have no onClick, so tapping does nothing.
        client.server?.let { Setting(stringResource(R.string.settings_safety_code), safetyCode(it.fingerprint)) }
        client.device?.let { Setting(stringResource(R.string.settings_phone), it.name) }
        // A plain ListItem rather than Setting, because this row carries an icon and no value.
        ListItem(
            headlineContent = { Text(stringResource(R.string.unpair)) },
            modifier = Modifier.clickable { unpairing = true },
            leadingContent = { Icon(painterResource(R.drawable.ic_unlink), contentDescription = null) },
        )

        Section(stringResource(R.string.settings_about))
        Setting(stringResource(R.string.settings_version), version)
        // The update row is shown only when an update is known, and tapping it runs the installer,
        // which may open the allow screen first.
        local.update?.let { Setting(stringResource(R.string.settings_update), Updates.label(it), install) }
        Note(stringResource(R.string.settings_library))
    }

    // Each dialog is drawn while its flag is set; dismissing outside it or pressing cancel clears
    // the flag.
    if (mobile) AlertDialog(
        onDismissRequest = { mobile = false },
        confirmButton = SettingsTabComposables.mobileDialogConfirm,
        dismissButton = { TextButton({ mobile = false }, content = SettingsTabComposables.mobileCancelLabel) },
        title = SettingsTabComposables.mobileDialogTitle,
        text = {
            Column {
                // One radio row per MobileData entry, marked when it equals the current setting.
                for (choice in MobileData.entries) {
                    Choice(stringResource(mobileTitle(choice)), stringResource(mobileBody(choice)), settings.onMobileData == choice) {
                        mobile = false
                        model.setMobileData(choice)
                    }
                }
            }
        },
        containerColor = MaterialTheme.extra.dialog,
    )

    if (keep) AlertDialog(
        onDismissRequest = { keep = false },
        confirmButton = SettingsTabComposables.keepDialogConfirm,
        dismissButton = { TextButton({ keep = false }, content = SettingsTabComposables.keepCancelLabel) },
        title = SettingsTabComposables.keepDialogTitle,
        text = {
            Column {
                // Each choice reuses the keep-value string with its day count and passes null as
                // body, so it shows no second line.
                for (days in KEEP_DAYS_CHOICES) {
                    Choice(stringResource(R.string.settings_keep_value, days), null, settings.keepDays == days) {
                        keep = false
                        model.setKeepDays(days)
                    }
                }
            }
        },
        containerColor = MaterialTheme.extra.dialog,
    )

    // Confirming clears the flag before model.unpair, so the dialog is gone whatever unpairing
    // then does.
    if (unpairing) AlertDialog(
        onDismissRequest = { unpairing = false },
        confirmButton = {
            TextButton(
                {
                    unpairing = false
                    model.unpair()
                },
                content = SettingsTabComposables.unpairConfirmLabel,
            )
        },
        dismissButton = { TextButton({ unpairing = false }, content = SettingsTabComposables.unpairCancelLabel) },
        title = SettingsTabComposables.unpairTitle,
        text = SettingsTabComposables.unpairBody,
        containerColor = MaterialTheme.extra.dialog,
    )
}

/**
 * The when is exhaustive over MobileData, so a new entry fails to compile until it has a title
 * here and a body below.
 */
private fun mobileTitle(choice: MobileData): Int = when (choice) {
    MobileData.NOTHING -> R.string.settings_mobile_nothing
    MobileData.PHOTOS -> R.string.settings_mobile_photos
    MobileData.EVERYTHING -> R.string.settings_mobile_everything
}

private fun mobileBody(choice: MobileData): Int = when (choice) {
    MobileData.NOTHING -> R.string.settings_mobile_nothing_body
    MobileData.PHOTOS -> R.string.settings_mobile_photos_body
    MobileData.EVERYTHING -> R.string.settings_mobile_everything_body
}

@Composable
private fun allowed(granted: Boolean): String =
    stringResource(if (granted) R.string.settings_allowed else R.string.settings_not_allowed)

/**
 * Section and Note both use the gutter, so their text lines up with the screen's other margins.
 */
@Composable
private fun Section(title: String) {
    Text(
        title,
        Modifier.padding(start = gutter, end = gutter, top = 24.dp, bottom = 4.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

@Composable
private fun Note(text: String) {
    Text(
        text,
        Modifier.padding(horizontal = gutter, vertical = 4.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/** A setting and its value; tapping it does [onClick], if there is one. */
@Composable
private fun Setting(title: String, value: String, onClick: (() -> Unit)? = null) {
    // Without onClick no clickable modifier is added, so the row gives no ripple or tap feedback.
    ListItem(
        headlineContent = { Text(title) },
        modifier = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier,
        supportingContent = { Text(value) },
    )
}

@Composable
private fun Toggle(title: String, body: String, on: Boolean, onChange: (Boolean) -> Unit) {
    // The row and the Switch both call onChange, with the row sending the opposite of on; the
    // switch is controlled and moves only when on changes.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable { onChange(!on) },
        supportingContent = { Text(body) },
        trailingContent = { Switch(on, onChange) },
    )
}

/** One choice of a dialog's list. */
@Composable
private fun Choice(title: String, body: String?, selected: Boolean, onClick: () -> Unit) {
    // When body is null, supportingContent is null and the row has no second line. The row and its
    // radio button run the same onClick.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(onClick = onClick),
        supportingContent = body?.let { { Text(it) } },
        leadingContent = { RadioButton(selected, onClick) },
    )
}
