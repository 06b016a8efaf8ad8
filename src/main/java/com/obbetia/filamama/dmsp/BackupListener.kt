package com.obbetia.filamama.dmsp

/** Reports phases while a backup runs. */
fun interface BackupListener { fun progress(progress: Progress) }
