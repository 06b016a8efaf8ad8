package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.R

/**
 * Each lambda is built once with the object, so callers pass the same instance on every
 * recomposition.
 */
object SettingsTabComposables {
    /**
     * Renders nothing where a slot needs a value.
     */
    val emptyContent1: @Composable () -> Unit = {}
    val mobileLabel: @Composable () -> Unit = { Text(stringResource(R.string.settings_mobile)) }
    /**
     * RowScope receiver matches Material3 button content slots.
     */
    val cancelButtonLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val keepLabel: @Composable () -> Unit = { Text(stringResource(R.string.settings_keep)) }
    val emptyContent2: @Composable () -> Unit = {}
    val dialogCancelLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
    val unpairTitle: @Composable () -> Unit = { Text(stringResource(R.string.unpair_title)) }
    val unpairBody: @Composable () -> Unit = { Text(stringResource(R.string.unpair_body)) }
    val unpairConfirmLabel: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.unpair_confirm)) }
    val dialogCancelLabel2: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.cancel)) }
}
