/*
 * Holds five permission flags as Compose state, so readers recompose on change; values come from
 * Permissions at construction and refresh only through recheck().
 */
package com.obbetia.filamama.backup.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obbetia.filamama.backup.Permissions

// ── PERMISSIONS: read on creation and again on recheck(). ─────────────

class PermissionState(private val context: Context) {
    /**
     * Private setters leave recheck() as the only writer.
     */
    var canRead by mutableStateOf(false); private set
    var onlyPicked by mutableStateOf(false); private set
    var canReadAudio by mutableStateOf(false); private set
    var canNotify by mutableStateOf(false); private set
    var inBackground by mutableStateOf(false); private set

    init { recheck() }

    /**
     * Rereads every flag; setting an unchanged value does not notify readers, so only flipped
     * flags cause recomposition.
     */
    fun recheck() {
        canRead = Permissions.canReadMedia(context)
        onlyPicked = Permissions.onlyPicked(context)
        canReadAudio = Permissions.canReadAudio(context)
        canNotify = Permissions.canNotify(context)
        inBackground = Permissions.runsInBackground(context)
    }
}
