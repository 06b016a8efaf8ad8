package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Quota

import kotlinx.serialization.Serializable

/**
 * Serializable summary of the last backup run. Success carries the per-run counters; failure
 * carries the free-text message and the backend's machine code.
 */
@Serializable
data class LastRun(
    val at: Long,
    val outcome: Outcome,
    val sent: Int = 0,
    val bytesSent: Long = 0,
    val failed: Int = 0,
    /** Items held back this run. */
    val waiting: Int = 0,
    val detail: String? = null,
    val code: String? = null,
    /** Snapshot of the server's quota, or null when none was known. */
    val quota: Quota? = null,
)
