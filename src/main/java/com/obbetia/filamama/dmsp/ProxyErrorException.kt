package com.obbetia.filamama.dmsp

import java.io.IOException

/**
 * Something in front of the server answered in its place, with [status], so the
 * server behind [origin] did not answer.
 */
class ProxyErrorException(
    val origin: String,
    val status: Int,
) : IOException(
    "$origin answered $status in the server's place: the server behind it did not answer",
)
