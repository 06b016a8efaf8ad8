package com.obbetia.filamama.backup

import android.content.Context
import com.obbetia.filamama.dmsp.Pairing
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Pairs with the device described by a scanned QR payload, then records the
 *  result. */
internal suspend fun AppViewModel.pairWithQr(text: String) =
    pairing {
        // If parsing throws, no pairing is attempted and [pairing] turns the error into a Failed
        // step.
        val advertisement = Pairing.parsePayload(text)
        val paired =
            withContext(Dispatchers.IO) {
                // The two parameters after the device name keep their defaults.
                Pairing.pair(
                    advertisement,
                    deviceName(),
                    hardwareId = ThisApp.hardwareId(app as Context),
                    client = app.presentation.client,
                )
            }
        // Reached only when both calls succeed.
        paired(paired)
    }
