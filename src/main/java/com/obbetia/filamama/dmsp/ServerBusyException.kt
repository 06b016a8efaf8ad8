package com.obbetia.filamama.dmsp

import java.io.IOException

/**
 * The server answered a request by asking for it to be tried again.
 *
 * @property status the HTTP status
 * @property code   the error code the server gave
 * @property retryAfterMs the delay the server asked for, or `null` when it gave none
 * @property detail further detail from the server, if any
 */
class ServerBusyException(
    val status: Int,
    val code: String,
    val retryAfterMs: Long?,
    val detail: String? = null,
) : IOException("The server answered $status $code and asked to be tried again")
