/*
 * Registers using the origin, trimmed code and fingerprint that an earlier Confirm step captured,
 * runs the registration off the caller's thread, then hands the result to the view model.
 */
package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Pairing
import com.obbetia.filamama.dmsp.ServerIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Confirmation: registers the device at the server with the checked address
 * and fingerprint, and stores the pairing.
 */
internal class ConfirmPairing(
    private val confirm: PairingStep.Confirm,
    private val viewModel: AppViewModel,
) {
    suspend operator fun invoke() {
        // The identity lists only the confirmed origin, so registration targets exactly the
        // address and key the user checked.
        val identity = ServerIdentity(listOf(confirm.origin), confirm.fingerprint, false)
        val pairing = withContext(Dispatchers.IO) {
            Pairing.register(
                identity,
                confirm.code,
                viewModel.deviceName(),
                hardwareId = ThisApp.hardwareId(viewModel.app),
                client = viewModel.app.presentation.client,
            )
        }
        // Only reached when registration returns; any exception from register propagates and
        // nothing is stored.
        viewModel.paired(pairing)
    }
}
