package com.obbetia.filamama.dmsp

import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.security.KeyManagementException
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.cert.CertificateParsingException
import java.security.cert.X509Certificate
import java.util.Collections
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient

/** The subjectAltName type of a DNS name. */
private const val DNS_NAME = 2

/** The platform's own trust anchors, resolved once and used to judge each candidate's public face. */
val systemTrust: X509TrustManager by lazy {
    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).run {
        init(null as KeyStore?)
        trustManagers.filterIsInstance<X509TrustManager>().first()
    }
}

/**
 * The fingerprint of a certificate — the hash of its public key, which is what generator and
 * server agree on once.
 *
 * The public key and not the certificate: a different certificate wrapping the same key is the
 * same server.
 */
fun keyFingerprint(certificate: X509Certificate): String = sha256Hex(certificate.publicKey.encoded)

/**
 * The client this app sends a DMSP call on, built for one server it has faith in.
 *
 * The connection accepts only the chain [ServerTrustManager] accepts for [origin], and follows no
 * redirects.
 */
@Throws(KeyManagementException::class, KeyStoreException::class, NoSuchAlgorithmException::class)
fun serverHttpClient(origin: String, fingerprint: String, publicTrust: X509TrustManager?): OkHttpClient {
    val trust = ServerTrustManager(origin.toHttpUrl().host, fingerprint, publicTrust)
    val socketFactory = SSLContext.getInstance("TLS")
        .apply { init(null, arrayOf<TrustManager>(trust), null) }
        .socketFactory

    return OkHttpClient.Builder()
        .sslSocketFactory(socketFactory, trust)
        .hostnameVerifier { _, _ -> true }
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.MINUTES)
        .writeTimeout(2, TimeUnit.MINUTES)
        .build()
}

/**
 * Shakes hands with [origin], letting [trust] judge the chain it presents, and closes the
 * connection again.
 */
private fun handshake(origin: String, trust: X509TrustManager, timeoutMs: Int) {
    val url = origin.toHttpUrl()
    val socketFactory = SSLContext.getInstance("TLS")
        .apply { init(null, arrayOf<TrustManager>(trust), null) }
        .socketFactory

    Socket().use { plain ->
        plain.connect(InetSocketAddress(url.host, url.port), timeoutMs)
        plain.soTimeout = timeoutMs
        (socketFactory.createSocket(plain, url.host, url.port, true) as SSLSocket).use { it.startHandshake() }
    }
}

/**
 * Fetches the key [origin] presents, before anything about it is trusted.
 *
 * The [KeyProbe] records the presented key and refuses the chain, so the handshake is expected to
 * fail; a handshake that completes is an error.
 */
fun presentedKey(origin: String, timeoutMs: Int = 10_000): String {
    val probe = KeyProbe()
    try {
        handshake(origin, probe, timeoutMs)
    } catch (refusal: IOException) {
        return probe.presented ?: throw refusal
    }
    error("$origin completed a handshake the probe refuses")
}

/**
 * Throws [PinMismatchException] when the server presents a chain other than the one we paired.
 * Any other failure of the handshake is rethrown as it is.
 */
@Throws(IOException::class)
fun probeTrusted(origin: String, fingerprint: String, publicTrust: X509TrustManager?, timeoutMs: Int) {
    val trust = ServerTrustManager(origin.toHttpUrl().host, fingerprint, publicTrust)
    try {
        handshake(origin, trust, timeoutMs)
    } catch (mismatch: IOException) {
        mismatch.presentedKey()?.let { throw PinMismatchException(origin, it) }
        throw mismatch
    }
}

/**
 * The presented chain's fingerprint, if [this] is (or wraps) the verdict that declared a mismatch.
 *
 * The verdict may arrive wrapped in other exceptions, so it is looked for along the causes.
 */
fun Throwable.presentedKey(): String? {
    var at: Throwable? = this
    while (at != null) {
        if (at is PresentedKeyException) return at.presented
        at = at.cause
    }
    return null
}

/**
 * The first of [origins] whose chain is the one we paired, or the reason there is none.
 *
 * **Concurrent, and first wins.** Every distinct origin is probed at once, and the first that
 * passes is the answer. If none passes, a pin mismatch is reported in preference to the plain
 * fact that nothing was reachable.
 *
 * Children are supervised so one origin's failure does not take the race down with it.
 */
suspend fun firstTrustedOrigin(
    origins: List<String>,
    fingerprint: String,
    publicTrust: X509TrustManager?,
    timeoutMs: Int,
): String {
    val candidates = origins.distinct()
    if (candidates.isEmpty()) throw ServerUnreachableException(candidates, emptyList())

    val winner = CompletableDeferred<String>()
    val failures = Collections.synchronizedList(mutableListOf<Throwable>())
    val race = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val children = candidates
        .map { origin ->
            race.launch {
                try {
                    probeTrusted(origin, fingerprint, publicTrust, timeoutMs)
                    winner.complete(origin)
                } catch (failure: Exception) {
                    failures.add(failure)
                }
            }
        }

    // The race is over when a winner lands *or* every probe has come back empty.
    race.launch {
        children.joinAll()
        val errors = failures.toList()
        winner.completeExceptionally(
            errors.filterIsInstance<PinMismatchException>().firstOrNull()
                ?: ServerUnreachableException(candidates, errors),
        )
    }

    return try {
        winner.await()
    } finally {
        race.cancel()
    }
}

/** Whether [host] is written as a network address rather than a name. */
fun isAddress(host: String): Boolean = ':' in host || host.matches(IPV4)

private val IPV4 = Regex("")

/**
 * Whether [certificate] names [host] the way a hostname is checked: by its subjectAltNames and by
 * nothing else. The subject CN is ignored.
 */
@Throws(CertificateParsingException::class)
fun namesHost(certificate: X509Certificate, host: String): Boolean {
    val expected = host.lowercase().trimEnd(*charArrayOf())
    val names = certificate.subjectAlternativeNames
        .orEmpty()
        .filter { it.size >= 2 && it[0] == DNS_NAME }
        .mapNotNull { (it[1] as? String)?.lowercase()?.trimEnd(*charArrayOf()) }
    if (names.isEmpty()) return false
    return names.any { name ->
        if (!name.startsWith("*.")) return@any name == expected

        // A wildcard spans exactly one label, and only below a zone of at least two labels.
        val zone = name.substring(1) // ".filamama.lan"
        zone.count { it == '.' } >= 2 &&
            expected.endsWith(zone) &&
            expected.removeSuffix(zone).let { label -> label.isNotEmpty() && '.' !in label }
    }
}

fun sha256Hex(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).toHex()

fun ByteArray.toHex(): String = buildString(size * 2) {
    val digits = "0123456789abcdef"
    for (b in this@toHex) {
        append(digits[(b.toInt() shr 4) and 0xf]).append(digits[b.toInt() and 0xf])
    }
}

fun String.hexToBytes(): ByteArray {
    require(length % 2 == 0) { "A hex string has an even length" }
    return ByteArray(length / 2) { substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
