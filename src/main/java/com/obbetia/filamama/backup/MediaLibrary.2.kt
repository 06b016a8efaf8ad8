package com.obbetia.filamama.backup

import android.content.Context
import android.database.Cursor

/** Whether audio is both offered by the server and readable on this phone. */
fun soundsInSight(context: Context, features: List<String>?): Boolean =
    features?.contains("audio") == true && Permissions.canReadAudio(context)

/**
 * Reads a NULL column as null instead of leaving it to the cursor's own handling of NULL;
 * getLongOrNull below does the same.
 */
private fun Cursor.getStringOrNull(column: Int): String? =
    if (isNull(column)) null else getString(column)

private fun Cursor.getLongOrNull(column: Int): Long? =
    if (isNull(column)) null else getLong(column)
