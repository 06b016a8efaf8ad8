package com.obbetia.filamama.dmsp

/** DMSP error `code` for a revoked device. */
const val DEVICE_REVOKED: String = "device-revoked"

/** DMSP error `code` for a refused token. */
const val UNAUTHORIZED: String = "unauthorized"

/**
 * Whether this failure means the device is no longer paired: a 401 whose code is
 * [DEVICE_REVOKED] or [UNAUTHORIZED].
 */
val ProtocolException.meansUnpaired: Boolean
    get() = status == 401 &&
        (code == DEVICE_REVOKED || code == UNAUTHORIZED)

/** The busy answer as a [ProtocolException]; the detail falls back to the message, then to "". */
fun ServerBusyException.refusal(): ProtocolException =
    ProtocolException(status, code, detail ?: message.orEmpty(), true)
