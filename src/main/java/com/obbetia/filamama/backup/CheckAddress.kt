package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Pairing
import com.obbetia.filamama.dmsp.presentedKey
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Checks the destination: normalizes the address, reads the fingerprint of the
 * certificate the server presents and moves on to the confirm step.
 */
internal class CheckAddress(
    private val code: String,
    private val address: String,
    private val model: AppViewModel,
) {
    suspend operator fun invoke() {
        // Whitespace-only codes are rejected here, so the trimmed code passed on is never empty.
        if (code.isBlank()) {
            throw IllegalArgumentException(model.app.getString(R.string.pair_code_missing))
        }
        val origin = Pairing.normalizeOrigin(address)
        // Runs on the IO dispatcher because reading the presented key contacts the server.
        val fingerprint = withContext(Dispatchers.IO) { presentedKey(origin) }
        // The normalized origin goes forward, matching the one the key was read from.
        model.step.value = PairingStep.Confirm(origin, code.trim(), fingerprint)
    }
}
