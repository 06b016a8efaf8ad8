package com.obbetia.filamama.dmsp

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

/**
 * Decides whether a presented certificate belongs to the server with the recorded
 * key fingerprint.
 *
 * A certificate whose key matches the fingerprint passes, whoever signed it.
 * Any other key is refused with a [PresentedKeyException] carrying the presented
 * fingerprint, unless [publicTrust] is given, the host is a name rather than an
 * address, the platform check accepts the chain and the certificate names the host.
 */
class ServerTrustManager(
    private val host: String,
    private val fingerprint: String,
    private val publicTrust: X509TrustManager?,
) : X509TrustManager {
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        // Only the leaf certificate's key is compared; the rest of the chain matters only to the
        // platform check.
        val certificate = chain?.firstOrNull() ?: throw CertificateException("The server presented no certificate")
        val presented = keyFingerprint(certificate)
        if (presented == fingerprint) return // The recorded key itself: whoever signed it.
        // A foreign key can only be judged by the platform behind a name, never behind a raw address.
        if (publicTrust == null || isAddress(host)) throw PresentedKeyException(presented)
        try {
            publicTrust.checkServerTrusted(chain, authType)
        } catch (error: CertificateException) {
            // A platform refusal still reports the presented fingerprint, keeping its reason as
            // the cause.
            throw PresentedKeyException(presented, error)
        }
        // The chain check alone does not prove this certificate names the host, so the name is
        // checked separately afterwards.
        if (!namesHost(certificate, host)) throw PresentedKeyException(presented)
    }

    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        throw CertificateException("This trust manager only checks servers")
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
