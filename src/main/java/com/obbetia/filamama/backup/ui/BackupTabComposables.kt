/*
 * Holds ready-made composable lambdas that each draw one Text with a localized label from
 * R.string. Most take a RowScope receiver, so they fit content slots typed RowScope.() -> Unit,
 * such as Material3 button content. Because they are vals of an object, each lambda is built once
 * and the same instance is reused on every composition.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.R

object BackupTabComposables {
  internal val `lambda$181969846`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_now))
  }

  /**
   * Shows the same label as the lambda above but is a separate instance, so either can be passed
   * with identical output.
   */
  internal val `lambda$1709093899`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_now))
  }

  internal val `lambda$1375929454`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_resume))
  }

  internal val `lambda$-1296194963`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.backup_stop))
  }

  internal val `lambda$878948969`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.pair_again))
  }

  internal val `lambda$-771425178`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.failed_show))
  }

  /**
   * This one has no RowScope receiver, so it fits slots typed () -> Unit rather than row content.
   */
  internal val `lambda$-1230694641`: @Composable () -> Unit = @Composable {
    Text(text = stringResource(id = R.string.failed_title))
  }

  internal val `lambda$-1823128504`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.ok))
  }

  internal val `lambda$1142051561`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.permission_allow))
  }

  internal val `lambda$732573353`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.permission_settings))
  }

  /**
   * stringResource resolves the text during composition, so the label follows the current
   * configuration's locale.
   */
  internal val `lambda$600404850`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.ok))
  }

  internal val `lambda$-281846876`: @Composable (RowScope.() -> Unit) = @Composable {
    Text(text = stringResource(id = R.string.cancel))
  }
}
