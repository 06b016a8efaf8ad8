/*
 * Holds fixed composable lambdas for dialog titles, bodies and button labels, each showing a
 * localized string resource through Text, for use as dialog slots.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.R

/**
 * As properties of a singleton object, each lambda is built once and the same instance is reused
 * on every use.
 */
object SettingsTabComposables {
    val mobileDialogConfirm: @Composable () -> Unit = {}
    val mobileDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.settings_mobile)) }
    /**
     * The RowScope receiver lets these labels fill row-shaped slots such as a button's content.
     */
    val mobileCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val keepDialogTitle: @Composable () -> Unit = { Text(stringResource(R.string.settings_keep)) }
    val keepDialogConfirm: @Composable () -> Unit = {}
    val keepCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val unpairTitle: @Composable () -> Unit = { Text(stringResource(R.string.unpair_title)) }
    val unpairBody: @Composable () -> Unit = { Text(stringResource(R.string.unpair_body)) }
    val unpairConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unpair_confirm)) }
    val unpairCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
}
