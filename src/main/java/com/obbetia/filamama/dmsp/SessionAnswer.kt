package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * The server's answer when a session opens: its storage quota, its [features]
 * and its backup settings.
 */
@Serializable
data class SessionAnswer(
    val storage: Quota? = null,
    val features: List<String> = emptyList(),
    val backup: SessionBackup = SessionBackup(),
) {
    /**
     * A null quota passes through unchanged, and missing fields take their defaults.
     */
    fun capabilities(): Capabilities = Capabilities(backup.limits, storage, features)
}
