package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.BackupReport

import kotlinx.coroutines.sync.Mutex

/**
 * Private to this file, so other files cannot log under it.
 */
private const val TAG = "FilamamaBackup"

/** Lets only one backup run go at a time. */
internal val oneRunAtATime = Mutex()

/** The report of a run that sent nothing. */
internal val NOTHING_SENT = BackupReport(0, 0, 0, 0, 0, 0L, emptyList())
