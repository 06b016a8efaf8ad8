/*
 * Defines three tabs, each pairing a string resource title with a drawable icon; declaration order
 * fixes their ordinals.
 */
package com.obbetia.filamama.backup

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

enum class Tab(
  @param:StringRes val title: Int,
  @param:DrawableRes val icon: Int,
) {
  BACKUP(R.string.tab_backup, R.drawable.ic_cloud_upload),
  ACTIVITY(R.string.tab_activity, R.drawable.ic_history),
  SETTINGS(R.string.tab_settings, R.drawable.ic_settings),
}
