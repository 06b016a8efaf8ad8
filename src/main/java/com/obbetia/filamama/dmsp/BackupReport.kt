package com.obbetia.filamama.dmsp

/**
 * Reports a whole backup: what was uploaded, what was recognised, and what is left.
 *
 * @property committed Items the server accepted.
 * @property failures Whatever did not commit, with its reason.
 */
data class BackupReport(
    val items: Int, val known: Int, val linked: Int, val sent: Int, val committed: Int, val bytesSent: Long, val failures: List<Failure>,
    val answered: Map<String, Answered> = emptyMap(), val quota: Quota? = null, val left: List<String> = emptyList()
)
