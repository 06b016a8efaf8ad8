package com.obbetia.filamama.dmsp

import java.security.cert.CertificateException

/**
 * The server presented a key that was refused. [presented] is the key received.
 */
class PresentedKeyException(
    val presented: String,
    cause: Throwable? = null,
) : CertificateException("The server presented key $presented", cause)
