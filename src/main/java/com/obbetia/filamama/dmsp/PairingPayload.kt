package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * Pairing data for a server:
 *
 *   { "v": 1,
 *     "origins": ["https://203.0.113.10:8443", "https://server.example:8443"],
 *     "code": "123456",
 *     "fingerprint": "<key fingerprint>" }
 *
 * Every field is required.
 */
@Serializable
data class PairingPayload(
    val v: Int,
    val origins: List<String>,
    val code: String,
    val fingerprint: String,
)
