/*
 * Composable lambdas that draw the labels of the backup tab's buttons and dialogs, each one Text
 * from R.string. Most take a RowScope receiver, so they fit content slots typed
 * RowScope.() -> Unit, such as Material3 button content.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.R

object BackupTabComposables {
  internal val backUpLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_now))
  }

  /**
   * Label of the tonal BACK_UP_QUIETLY button.
   */
  internal val backUpQuietlyLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_now))
  }

  internal val resumeLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_resume))
  }

  internal val stopLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_stop))
  }

  internal val pairAgainLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.pair_again))
  }

  internal val showFailedLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.failed_show))
  }

  /**
   * This one has no RowScope receiver, so it fits slots typed () -> Unit rather than row content.
   */
  internal val failedTitle: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.failed_title))
  }

  internal val failedOkLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.ok))
  }

  internal val allowLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.permission_allow))
  }

  internal val settingsLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.permission_settings))
  }

  /**
   * stringResource resolves the text during composition, so the label follows the current
   * configuration's locale.
   */
  internal val freeDialogOkLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.ok))
  }

  internal val freeDialogCancelLabel: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.cancel))
  }
}
