package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.safetyCode

/** The current step of pairing with a server. */
sealed interface PairingStep {
    data object Idle : PairingStep
    data object Working : PairingStep
    /**
     * safetyCode is recomputed from fingerprint on every read, so the two always agree.
     */
    data class Confirm(val origin: String, val code: String, val fingerprint: String) : PairingStep {
        /** The safety code derived from [fingerprint]. */
        val safetyCode: String get() = safetyCode(fingerprint)
    }
    data class Failed(val message: String) : PairingStep
}
