package com.obbetia.filamama.backup

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.util.Log
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/** Finds Filamama servers on the local network via mDNS. */
object Discovery {
    private const val TAG = "FilamamaDiscovery"
    private const val SERVICE = "_dmsp._tcp"

    // Once one Filamama answers, the rest on the network get this much longer to show up.
    private const val OTHERS_MS = 1_500L

    /**
     * Addresses of the Filamama servers heard on this network within [timeoutMs], without
     * duplicates; empty when none answered.
     */
    suspend fun find(context: Context, timeoutMs: Long = 8_000): List<String> {
        val nsd = context.getSystemService(NsdManager::class.java) ?: return emptyList()
        val wifi = context.applicationContext.getSystemService(WifiManager::class.java)
        // Many Wi-Fi chips drop multicast to save power; without this lock you browse past everything.
        val lock = wifi?.createMulticastLock("filamama-discovery")?.apply {
            // Not reference counted, so the single release in the finally block frees the lock
            // however often acquire ran.
            setReferenceCounted(false)
            acquire()
        }
        // Unbounded so a burst of answers can never be lost while earlier ones are being resolved.
        val found = Channel<NsdServiceInfo>(Channel.UNLIMITED)
        val listener = object : NsdManager.DiscoveryListener {
            override fun onServiceFound(service: NsdServiceInfo) {
                found.trySend(service)
            }

            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                // Closing ends the first loop and makes receiveCatching give null, so a failed
                // start returns empty at once instead of waiting out timeoutMs.
                found.close()
            }

            override fun onDiscoveryStarted(serviceType: String) {}

            override fun onDiscoveryStopped(serviceType: String) {}

            override fun onServiceLost(service: NsdServiceInfo) {}

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {}
        }
        nsd.discoverServices(SERVICE, NsdManager.PROTOCOL_DNS_SD, listener)

        val origins = mutableListOf<String>()
        val seen = mutableSetOf<String>()
        try {
            withTimeoutOrNull(timeoutMs) {
                for (info in found) {
                    // Names are recorded even when they resolve to nothing, so the second phase
                    // never resolves them again.
                    seen.add(info.serviceName)
                    origins += resolve(nsd, info)
                    if (origins.isNotEmpty()) break // the first usable server ends the wait
                }
            }
            // One network may run more than one Filamama: listen a little longer for the others.
            if (origins.isNotEmpty()) {
                val deadline = System.currentTimeMillis() + OTHERS_MS
                while (true) {
                    // Once the deadline has passed the remaining time is zero or negative, and
                    // withTimeoutOrNull then returns null at once, ending the loop.
                    val info = withTimeoutOrNull(deadline - System.currentTimeMillis()) {
                        found.receiveCatching().getOrNull()
                    } ?: break
                    if (seen.add(info.serviceName)) origins += resolve(nsd, info)
                }
            }
        } finally {
            // Stopping can throw, for example when discovery never started; that must not skip
            // releasing the lock.
            runCatching { nsd.stopServiceDiscovery(listener) }
            lock?.release()
        }
        if (origins.isEmpty())
            // Whole seconds, rounded down: 8000 ms logs as 8 s.
            Log.i(TAG, "No Filamama heard on this network within ${timeoutMs / 1000} s")
        // The same address can arrive under more than one service name.
        return origins.distinct()
    }

    /**
     * Waits at most 3 s per service; a failure or timeout gives an empty list.
     */
    private suspend fun resolve(nsd: NsdManager, info: NsdServiceInfo): List<String> =
        withTimeoutOrNull(3_000) {
            suspendCancellableCoroutine { cont ->
                val listener = object : NsdManager.ResolveListener {
                    override fun onServiceResolved(resolved: NsdServiceInfo) {
                        // From API 34 every address of the host is available; before that only
                        // one.
                        val hosts = if (Build.VERSION.SDK_INT >= 34) resolved.hostAddresses
                        else listOfNotNull(resolved.host)
                        val origins = hosts.mapNotNull { origin(it, resolved.port) }
                        Log.i(TAG, "${resolved.serviceName} resolved to ${origins.ifEmpty { listOf("no usable address") }.joinToString()}")
                        cont.resume(origins)
                    }

                    override fun onResolveFailed(failed: NsdServiceInfo, errorCode: Int) {
                        Log.i(TAG, "${failed.serviceName} did not resolve (error $errorCode)")
                        cont.resume(emptyList())
                    }
                }
                nsd.resolveService(info, listener)
                if (Build.VERSION.SDK_INT >= 34)
                    // Only API 34 and later can stop a pending resolution when the timeout cancels
                    // it.
                    cont.invokeOnCancellation { runCatching { nsd.stopServiceResolution(listener) } }
            }
        } ?: emptyList()

    /**
     * The address the app needs, or null when there is none it could have. Link-local IPv6 is
     * never offered: without a scope id it cannot be reached.
     */
    private fun origin(host: InetAddress, port: Int): String? = when (host) {
        is Inet4Address -> "https://${host.hostAddress}:$port"
        is Inet6Address -> if (host.isLinkLocalAddress) null else "https://[${host.hostAddress}]:$port"
        else -> null
    }
}
