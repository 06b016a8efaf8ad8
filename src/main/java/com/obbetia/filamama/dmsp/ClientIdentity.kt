package com.obbetia.filamama.dmsp

import java.io.IOException
import kotlinx.coroutines.delay
import kotlinx.serialization.SerializationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/** The feature flag by which a server declares it keeps an identity for each installation. */
const val CLIENT_IDENTITY: String = "client-identity"

/** The error code the server answers when an icon is sent for an installation it has not yet
 * heard of. */
const val CLIENT_UNKNOWN: String = "client-unknown"

/** Largest icon we will send. */
const val MAX_ICON_BYTES: Int = 64 * 1024

/** Largest hardware identifier we will send. */
const val MAX_HARDWARE_ID_LENGTH: Int = 128

/** The hardware identifier appraised fit to send, or null. Blank and over-long values travel
 * nowhere. */
fun sendableHardwareId(hardwareId: String?): String? =
    hardwareId?.takeIf { it.isNotBlank() && it.length <= MAX_HARDWARE_ID_LENGTH }

/**
 * Keep the facts the server holds about this installation accurate.
 *
 * The application is declared when the server supports [CLIENT_IDENTITY], the presentation is due,
 * and the held information differs from it (or a hardware identifier is owed). The icon is then
 * uploaded if the server does not already hold it. Should the server answer 409 [CLIENT_UNKNOWN]
 * to the icon, the application is declared again and the icon sent once more.
 */
suspend fun Connection.present(
    features: List<String>,
    presentation: Presentation,
    held: ClientInfo?,
    hardwareId: String? = null,
    hardwareIdOffered: Boolean = false,
    accepted: (ClientInfo, Boolean) -> Unit,
) {
    if (CLIENT_IDENTITY !in features) return
    if (!presentation.due(held, hardwareId, hardwareIdOffered)) return

    // The application is declared when it changed, or when a sendable identifier was never offered.
    val hardwareIdToSend = sendableHardwareId(hardwareId)
    var confirmed: ClientInfo = if (held == null || !held.sameAppAs(presentation.client) ||
        (hardwareIdToSend != null && !hardwareIdOffered)
    ) {
        val updated = updateClient(presentation.client, hardwareIdToSend)
        // Reported before the icon is sent, so the declaration is recorded even if the upload
        // later fails.
        accepted(updated, hardwareIdToSend != null)
        updated
    } else {
        held
    }

    // Then the icon, if it is not already at the server.
    val icon = presentation.icon ?: return
    // A matching hash means the server already has these bytes.
    if (confirmed.iconSha256 == icon.sha256) return
    val iconSha256 = try {
        putIcon(icon)
    } catch (rejected: ProtocolException) {
        // Only 409 with CLIENT_UNKNOWN triggers the redeclaration; every other failure propagates
        // unchanged.
        if (rejected.status != 409 || rejected.code != CLIENT_UNKNOWN) throw rejected
        // The server no longer knows this installation: declare it again, then send the icon once more.
        confirmed = updateClient(presentation.client, hardwareIdToSend)
        accepted(confirmed, hardwareIdToSend != null)
        // The fresh declaration may show the server already holds this icon, so no upload is
        // needed.
        if (confirmed.iconSha256 == icon.sha256) return
        // This second upload is not caught, so a repeated 409 reaches the caller.
        putIcon(icon)
    }
    // The icon upload carries no hardware identifier, so the flag is false here even when one was
    // sent during declaration.
    accepted(confirmed.copy(iconSha256 = iconSha256), false)
}

/**
 * `PUT /devices/me`: declare the installation. Returns the information as the server now holds it.
 *
 * I/O failures other than [ItemReadException] are retried up to three times, waiting as the server
 * asks (at most 30 s) or else 2 s, doubling each attempt.
 */
suspend fun Connection.updateClient(client: ClientInfo, hardwareId: String? = null): ClientInfo {
    var attempt = 0
    while (true) {
        try {
            // The identifier is screened again, so callers may pass an unchecked value.
            val body = ClientUpdate(client, hardwareId = sendableHardwareId(hardwareId))
            val response = send("PUT", "/api/v1/devices/me", json(ClientUpdate.serializer(), body))
            response.use {
                if (response.code != 200) throw response.protocolError()
                val text = response.body.string()
                val answer = try {
                    Wire.decodeFromString<DeviceUpdated>(text)
                } catch (e: SerializationException) {
                    // Both decoding failures become the same error, with the message cut to 160
                    // characters.
                    throw ProtocolException(
                        response.code, UNREADABLE_ANSWER,
                        "The server's answer could not be read: " + e.message?.take(160), false,
                    )
                } catch (e: IllegalArgumentException) {
                    throw ProtocolException(
                        response.code, UNREADABLE_ANSWER,
                        "The server's answer could not be read: " + e.message?.take(160), false,
                    )
                }
                // A 200 answer without a client is still treated as a protocol error.
                return answer.device.client
                    ?: throw ProtocolException(200, "unexpected", "The server answered no client", false)
            }
        } catch (e: IOException) {
            // Four attempts in all: attempts 0 to 2 are retried and attempt 3 throws. An
            // ItemReadException is never retried.
            if (e is ItemReadException || attempt == RETRIES) throw e
            val retryAfterMs = (e as? ServerBusyException)?.retryAfterMs
            // The server's requested wait is capped at 30 s; without one the waits are 2 s, 4 s,
            // then 8 s (2000 shifted left by 0, 1, 2).
            delay(retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
            attempt++
        }
    }
}

/**
 * `PUT /devices/me/icon`: upload the icon. Returns its hash as the server kept it.
 *
 * Retried like [updateClient].
 */
suspend fun Connection.putIcon(icon: AppIcon): String? {
    var attempt = 0
    while (true) {
        try {
            val body = icon.bytes.toRequestBody(icon.type.toMediaType())
            val response = send("PUT", "/api/v1/devices/me/icon", body)
            response.use {
                if (response.code != 200) throw response.protocolError()
                val text = response.body.string()
                val answer = try {
                    Wire.decodeFromString<IconAnswer>(text)
                } catch (e: SerializationException) {
                    throw ProtocolException(
                        response.code, UNREADABLE_ANSWER,
                        "The server's answer could not be read: " + e.message?.take(160), false,
                    )
                } catch (e: IllegalArgumentException) {
                    throw ProtocolException(
                        response.code, UNREADABLE_ANSWER,
                        "The server's answer could not be read: " + e.message?.take(160), false,
                    )
                }
                return answer.iconSha256
            }
        } catch (e: IOException) {
            if (e is ItemReadException || attempt == RETRIES) throw e
            val retryAfterMs = (e as? ServerBusyException)?.retryAfterMs
            delay(retryAfterMs?.coerceAtMost(MAX_RETRY_WAIT_MS) ?: (RETRY_MS shl attempt))
            attempt++
        }
    }
}
