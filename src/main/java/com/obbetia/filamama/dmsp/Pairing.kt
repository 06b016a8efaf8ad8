package com.obbetia.filamama.dmsp

import javax.net.ssl.X509TrustManager

import kotlinx.serialization.SerializationException

/**
 * Turning a QR code or a typed address into a paired device.
 */
object Pairing {
    /**
     * Reads a pairing code: version 1, one or more https origins, a
     * fingerprint in the expected shape, a non-blank code. Anything else is
     * not a Filamama pairing code.
     */
    fun parsePayload(text: String): PairingPayload {
        val payload = try {
            // SerializationException is an IllegalArgumentException, so malformed JSON lands in
            // this catch too.
            Wire.decodeFromString(PairingPayload.serializer(), text)
        } catch (_: IllegalArgumentException) {
            throw IllegalArgumentException("This QR code is not a Filamama pairing code")
        }
        require(payload.v == 1) { "This QR code is not a version 1 pairing code" }
        require(payload.origins.isNotEmpty() && payload.origins.all { it.startsWith("https://") }) {
            "The pairing code names no https address"
        }
        require(payload.code.isNotBlank() && payload.fingerprint.matches(FINGERPRINT)) {
            "The pairing code is incomplete"
        }
        return payload
    }

    /**
     * Reads an address as typed for the manual path. Plain http is refused.
     * Returns an https origin; when the address names no port, port 5400 is
     * appended. A bare IPv6 address is put in brackets and always gets the
     * default port.
     *
     * Throws [IllegalArgumentException] with a sentence the screen shows.
     */
    fun normalizeOrigin(typed: String): String {
        val text = typed.trim().trimEnd('/')
        require(text.isNotEmpty()) { "Type the server's address" }
        require(!text.startsWith("http://", ignoreCase = true)) {
            "Filamama is only reached over https"
        }
        val afterScheme = if (text.startsWith("https://", ignoreCase = true)) text.substring(8) else text
        // Any path after the host is dropped; only the authority is kept.
        val authority = afterScheme.substringBefore('/')
        // In bracketed form only a colon after ']' names a port, so "[::1]:8443" keeps 8443 while
        // "[::1]" gets 5400.
        val hasPort = if (authority.startsWith("[")) {
            authority.substringAfter(']', "").startsWith(":")
        } else {
            authority.contains(':')
        }
        val wrap = !authority.startsWith("[") && authority.count { it == ':' } > 1
        val bracketed = if (wrap) {
            "[$authority]"
        } else {
            authority
        }
        require(bracketed.isNotBlank() && !bracketed.startsWith(":")) { "Type the server's address" }
        return "https://" + if (hasPort && !wrap) bracketed else "${bracketed}:$DEFAULT_PORT"
    }

    /**
     * Pairs using a scanned [payload]: registers the device at the payload's
     * origins under its fingerprint and code.
     */
    suspend fun pair(
        payload: PairingPayload,
        name: String,
        platform: String = "android",
        publicTrust: X509TrustManager = systemTrust,
        hardwareId: String? = null,
        client: ClientInfo? = null,
    ): Paired =
        register(
            ServerIdentity(payload.origins, payload.fingerprint),
            payload.code,
            name,
            platform,
            publicTrust,
            hardwareId,
            client,
        )

    /**
     * Registers this device at the server [identity] names with a
     * registration [code], and comes back with the granted credentials.
     */
    suspend fun register(
        identity: ServerIdentity,
        code: String,
        name: String,
        platform: String = "android",
        publicTrust: X509TrustManager = systemTrust,
        hardwareId: String? = null,
        client: ClientInfo? = null,
    ): Paired =
        Connection(identity, publicTrust = publicTrust).use { connection ->
            val request = RegisterRequest(
                code.trim(),
                name,
                platform,
                sendableHardwareId(hardwareId),
                client,
            )
            val response = try {
                connection.send("POST", "/api/v1/devices", json(RegisterRequest.serializer(), request))
            } catch (busy: ServerBusyException) {
                throw busy.refusal()
            }
            response.use {
                // Only 201 counts as success; any other status, even 200, is a protocol error.
                if (it.code != 201) throw it.protocolError()
                val answer = it.body.string()
                val granted = try {
                    Wire.decodeFromString(RegisterAnswer.serializer(), answer)
                } catch (garbled: SerializationException) {
                    // The parser's message is cut to 160 characters.
                    throw ProtocolException(
                        it.code,
                        UNREADABLE_ANSWER,
                        "The server's answer could not be read: ${garbled.message?.take(160)}",
                        false,
                    )
                } catch (garbled: IllegalArgumentException) {
                    throw ProtocolException(
                        it.code,
                        UNREADABLE_ANSWER,
                        "The server's answer could not be read: ${garbled.message?.take(160)}",
                        false,
                    )
                }
                Paired(
                    identity = identity.remembering(connection.origin!!),
                    device = DeviceCredentials(granted.device.id, granted.device.name, granted.token),
                    username = granted.account.displayName,
                    client = granted.device.client,
                )
            }
        }
}

/**
 * The port assumed when a typed address names none.
 */
const val DEFAULT_PORT = 5400
