package com.obbetia.filamama.dmsp

import java.io.Closeable
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.Headers.Companion.toHeaders
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The client-side handle on one paired server: where to reach it (its origin, which moves
 * with the network) and how to trust it (its pinned fingerprint, which does not).
 *
 * It picks a reachable origin and remembers it, and forgets it again when a request fails
 * on the transport or is answered by a proxy, so the next request looks for a route anew.
 *
 * @param directOnly limit the identity's own origins to direct ones (address literals or
 *  `.local` hosts) when choosing a route. Default = `false`.
 * @param discover returns fresh origin candidates, consulted when the identity's own origins
 *  fail. Default = empty list.
 * @param publicTrust the [X509TrustManager] used for a server whose identity declares
 *  [ServerIdentity.publicNames]; ignored otherwise. Default = [systemTrust]. Pass `null` to
 *  use the fingerprint pin alone.
 */
class Connection(
    val identity: ServerIdentity,
    private val token: String? = null,
    private val discover: suspend () -> List<String> = { emptyList() },
    publicTrust: X509TrustManager? = systemTrust,
    private val directOnly: Boolean = false,
    private val probeTimeoutMs: Int = 5000
) : Closeable {

    // Read without the lock in ready() and cleared by send() from any thread, so it must be
    // volatile.
    @Volatile var origin: String? = null
        private set
    private val finding = Mutex()

    // One client per origin, reused across requests so each keeps its connection pool.
    // Java-owned caches of this kind must release their threads explicitly, see [close].
    private val clients = mutableMapOf<String, OkHttpClient>()

    /**
     * The trust anchor for a server whose identity declares public names, or null when it
     * declares none (or none was supplied), leaving the fingerprint pin alone.
     */
    private val publicTrust: X509TrustManager? =
        if (publicTrust == null || !identity.publicNames) null else publicTrust

    /**
     * The origin we have settled on, choosing one if we have not picked yet.
     *
     * Throws if no candidate can be reached.
     */
    suspend fun ready(): String {
        // Fast path: once an origin is settled, no lock is taken.
        origin?.let { return it }
        // Checked again under the lock so that callers arriving together share one search instead
        // of each probing.
        return finding.withLock { origin ?: find().also { origin = it } }
    }

    /**
     * Find a route to the server — the identity's own origins first, then the discovered ones.
     *
     * Every candidate is checked against the pinned fingerprint. Discovery decides where to
     * try, never whether to trust.
     */
    private suspend fun find(): String = coroutineScope {
        // The side query starts first so it runs in parallel with local probing, and is
        // cancelled the instant probing succeeds.
        val side = async { attempt { discover() }.getOrDefault(emptyList()) }

        // The identity's own origins, limited to direct ones when [directOnly] is set.
        val own = identity.origins.filter { !directOnly || isDirect(it) }
        val local = attempt { firstTrustedOrigin(own, identity.fingerprint, publicTrust, probeTimeoutMs) }

        // A direct winner among the identity's own origins is taken at once.
        local.getOrNull()?.takeIf { isDirect(it) }?.let {
            // coroutineScope waits for its children, so the side query is cancelled to return at
            // once.
            side.cancel()
            return@coroutineScope it
        }

        // Otherwise the discovered origins are tried, limited to new, direct ones, with the
        // same trust pin.
        val newDirect = side.await().filter { it !in own && isDirect(it) }
        // With no new direct candidates, the local winner (direct or not) is returned, or its
        // failure is rethrown.
        if (newDirect.isEmpty()) return@coroutineScope local.getOrThrow()

        // A local winner that is not direct is used only when no discovered origin answers.
        attempt { firstTrustedOrigin(newDirect, identity.fingerprint, publicTrust, probeTimeoutMs) }.getOrNull()
            ?: local.getOrThrow()
    }

    /**
     * Whether this origin is on the local network: an address literal or a `.local` host.
     */
    private fun isDirect(origin: String): Boolean {
        val host = origin.toHttpUrl().host
        return isAddress(host) || host.endsWith(".local")
    }

    /**
     * Runs [block], turning any exception except cancellation into a failed [Result].
     */
    private suspend fun <T> attempt(block: suspend () -> T): Result<T> =
        try {
            Result.success(block())
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the side query, or the caller, is not turned into an
            // ordinary failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }

    /**
     * Send a request to the selected origin, selecting one first if needed.
     */
    suspend fun send(method: String, path: String, body: RequestBody? = null, headers: Map<String, String> = emptyMap()): Response {
        val at = ready()
        // The token overrides a caller's "Authorization" header with the same key, since the right
        // side of Map plus wins.
        val heads = token?.let { headers + ("Authorization" to "Bearer $it") } ?: headers
        val request = Request.Builder().url(at + path).method(method, body).headers(heads.toHeaders()).build()

        val response = try {
            client(at).newCall(request).await()
        } catch (e: IOException) {
            // A failed read of the item being sent is not a transport failure, so the
            // origin is kept for it.
            if (e !is ItemReadException) origin = null
            // The origin is already cleared when a presented key is found, so the next request
            // searches again.
            val presented = e.presentedKey()
            if (presented != null) throw PinMismatchException(at, presented)
            throw e
        }

        // A proxy answered instead of the server: the origin is dropped so the next request
        // looks for a route again.
        if (response.fromProxy()) {
            // Closed before throwing so its connection goes back to the pool.
            response.close()
            origin = null
            throw ProxyErrorException(at, response.code)
        }

        // Busy is not unavailable: the origin is kept and the caller gets the delay.
        if (response.asksAgain()) {
            // An unreadable error body falls back to the code "unavailable" with no detail.
            val decoded = runCatching { response.protocolError() }.getOrNull()
            val busy = ServerBusyException(
                response.code,
                decoded?.code ?: "unavailable",
                response.retryAfterMs(),
                decoded?.detail?.ifEmpty { null }
            )
            response.close()
            throw busy
        }

        return response
    }

    // Locked because concurrent sends may create a client for the same origin.
    private fun client(origin: String): OkHttpClient = synchronized(clients) {
        clients.getOrPut(origin) { serverHttpClient(origin, identity.fingerprint, publicTrust) }
    }

    override fun close() = synchronized(clients) {
        clients.values.forEach {
            it.dispatcher.executorService.shutdown()
            it.connectionPool.evictAll()
        }
        clients.clear()
    }
}
