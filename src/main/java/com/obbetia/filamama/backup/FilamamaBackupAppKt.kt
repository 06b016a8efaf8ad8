package com.obbetia.filamama.backup

import android.content.Context

/**
 * Throws ClassCastException if the application object is not a FilamamaBackupApp.
 */
internal val Context.app get() = applicationContext as FilamamaBackupApp
