package com.obbetia.filamama.dmsp

/** Reports phases while a backup runs. */
interface BackupListener { fun progress(progress: Progress) }
