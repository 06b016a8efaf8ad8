package com.obbetia.filamama.dmsp

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Records the key fingerprint of the certificate the server presents and then rejects the
 * handshake, reporting the fingerprint through [PresentedKeyException]. It never trusts a
 * certificate.
 */
internal class KeyProbe : X509TrustManager {

    /**
     * Volatile so a thread other than the one running the handshake sees the fingerprint.
     */
    @Volatile
    var presented: String? = null

    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val leaf = chain?.firstOrNull() ?: throw CertificateException("The server presented no certificate")
        val key = keyFingerprint(leaf)
        // Stored before throwing, so the fingerprint can be read here even if the TLS stack wraps
        // the exception.
        presented = key
        throw PresentedKeyException(key)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("This trust manager only checks servers")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
