// A stand-in for the home media server, for development and tests: DMSP over HTTPS on loopback,
// as the app's dmsp client speaks it.
package com.obbetia.filamama.homeserver

import com.obbetia.filamama.dmsp.APP_PATH
import com.obbetia.filamama.dmsp.ChangeAnswers
import com.obbetia.filamama.dmsp.ClientUpdate
import com.obbetia.filamama.dmsp.CommitAnswers
import com.obbetia.filamama.dmsp.CommitRequest
import com.obbetia.filamama.dmsp.DeviceUpdated
import com.obbetia.filamama.dmsp.ErrorBody
import com.obbetia.filamama.dmsp.IconAnswer
import com.obbetia.filamama.dmsp.InventoryAnswers
import com.obbetia.filamama.dmsp.InventoryRequest
import com.obbetia.filamama.dmsp.NO_APP
import com.obbetia.filamama.dmsp.PairingPayload
import com.obbetia.filamama.dmsp.RegisterAnswer
import com.obbetia.filamama.dmsp.RegisterRequest
import com.obbetia.filamama.dmsp.SessionAnswer
import com.obbetia.filamama.dmsp.keyFingerprint
import com.obbetia.filamama.dmsp.sha256
import com.obbetia.filamama.dmsp.toHex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/** The JSON of the wire and of library.json: unknown keys skipped, nulls left out. */
val json = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    encodeDefaults = true
}

const val DEFAULT_PORT = 5400

private const val UPLOADS = "/api/v1/uploads"

/**
 * The server: HTTPS on 127.0.0.1:[port] (0 = a free port) under a self-signed certificate kept in
 * [data], pairing devices that give [code], holding at most [quota] bytes (null: no limit), and
 * serving the newest APK in [data]/apps.
 */
class HomeServer(val data: File, val code: String, quota: Long? = null, port: Int = DEFAULT_PORT) : Closeable {
    private val certificate = certificate(File(data.apply { mkdirs() }, "server.pem"))
    private val library = Library(data, setOf(code), quota)
    val apps = File(data, "apps").apply { mkdirs() }
    private val threads: ExecutorService = Executors.newCachedThreadPool()
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0).apply {
        httpsConfigurator = HttpsConfigurator(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslContext())
        // Handshakes run on the pool, so a probe that only shakes hands, or aborts, holds up nothing.
        executor = threads
        createContext("/") { answer(it) }
        start()
    }

    /** The lower-case hex SHA-256 of the certificate key's SubjectPublicKeyInfo: the pin. */
    val fingerprint: String = keyFingerprint(certificate.certificate)
    val origin = "https://127.0.0.1:${server.address.port}"

    /** The QR text, as Pairing.parsePayload reads it. */
    val payload: String = json.encodeToString(PairingPayload.serializer(), PairingPayload(1, listOf(origin), code, fingerprint))

    override fun close() {
        server.stop(0)
        threads.shutdownNow()
        threads.awaitTermination(5, TimeUnit.SECONDS)
    }

    private class Reply(val status: Int, val body: ByteArray? = null, val type: String? = null,
        val headers: Map<String, String> = emptyMap(), val file: File? = null)

    private fun answer(exchange: HttpExchange) = try {
        reply(exchange)
    } finally {
        exchange.close()
    }

    private fun reply(it: HttpExchange) {
        val reply = try {
            route(it)
        } catch (refusal: Refusal) {
            refused(refusal)
        } catch (unreadable: IllegalArgumentException) {
            refused(Refusal(400, "bad-request", "The request could not be read: ${unreadable.message?.take(160)}"))
        } catch (_: IOException) {
            return
        } catch (failure: Exception) {
            refused(Refusal(500, "unexpected", failure.toString()))
        }
        try {
            for ((name, value) in reply.headers) it.responseHeaders.set(name, value)
            reply.type?.let { type -> it.responseHeaders.set("Content-Type", type) }
            val length = reply.file?.length() ?: reply.body?.size?.toLong() ?: 0L
            // No body on 204, 304 or HEAD; -1 tells the JDK so.
            if (length == 0L || it.requestMethod == "HEAD") {
                it.sendResponseHeaders(reply.status, -1)
            } else {
                it.sendResponseHeaders(reply.status, length)
                it.responseBody.use { out -> reply.file?.inputStream()?.use { file -> file.copyTo(out) } ?: out.write(reply.body!!) }
            }
        } catch (_: IOException) {
            // The client went away.
        }
    }

    private fun refused(refusal: Refusal) = Reply(
        refusal.status,
        buildJsonObject { put("error", json.encodeToJsonElement(ErrorBody(refusal.code, refusal.message.orEmpty()))) }
            .toString().toByteArray(),
        "application/json",
        refusal.headers,
    )

    private fun <T> ok(serializer: KSerializer<T>, value: T, status: Int = 200) =
        Reply(status, json.encodeToString(serializer, value).toByteArray(), "application/json")

    private fun <T> HttpExchange.read(serializer: KSerializer<T>): T =
        json.decodeFromString(serializer, requestBody.readBytes().decodeToString())

    private fun route(x: HttpExchange): Reply {
        val method = x.requestMethod
        val path = x.requestURI.path
        if (method == "POST" && path == "/api/v1/devices") {
            return ok(RegisterAnswer.serializer(), library.register(x.read(RegisterRequest.serializer())), 201)
        }
        val device = library.device(x.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer "))
            ?: throw Refusal(401, "unauthorized", "This device is not paired with this server")
        val now = System.currentTimeMillis()
        return when {
            method == "GET" && path == "/api/v1/session" -> ok(SessionAnswer.serializer(), library.session())
            method == "PUT" && path == "/api/v1/devices/me" ->
                ok(DeviceUpdated.serializer(), library.declare(device, x.read(ClientUpdate.serializer())))
            method == "PUT" && path == "/api/v1/devices/me/icon" ->
                ok(IconAnswer.serializer(), library.icon(device, x.requestBody.readBytes()))
            method == "POST" && path == "/api/v1/backup/inventory" ->
                ok(InventoryAnswers.serializer(), library.inventory(device, x.read(InventoryRequest.serializer()).items, now))
            method == "POST" && path == UPLOADS -> {
                val length = x.requestHeaders.getFirst("Upload-Length")?.toLongOrNull()
                    ?: throw Refusal(400, "bad-request", "Upload-Length is missing")
                // Repr-Digest: sha-256=:<base64 of the 32 bytes>:
                val digest = x.requestHeaders.getFirst("Repr-Digest")?.substringAfter("sha-256=:", "")?.substringBefore(':')
                    ?.takeIf { it.isNotEmpty() } ?: throw Refusal(400, "bad-request", "Repr-Digest is missing")
                val complete = x.requestHeaders.getFirst("Upload-Complete") == "?1"
                val id = library.open(device, length, Base64.getDecoder().decode(digest).toHex(), complete, x.requestBody)
                Reply(201, headers = mapOf("Location" to "$UPLOADS/$id"))
            }
            path.startsWith("$UPLOADS/") -> {
                val id = path.substringAfterLast('/')
                when (method) {
                    "HEAD" -> library.offset(device, id).let { (offset, complete) ->
                        Reply(204, headers = mapOf("Upload-Offset" to "$offset", "Upload-Complete" to if (complete) "?1" else "?0"))
                    }
                    "PATCH" -> {
                        val offset = x.requestHeaders.getFirst("Upload-Offset")?.toLongOrNull()
                            ?: throw Refusal(400, "bad-request", "Upload-Offset is missing")
                        val complete = x.requestHeaders.getFirst("Upload-Complete") == "?1"
                        val held = library.append(device, id, offset, complete, x.requestBody)
                        Reply(204, headers = mapOf("Upload-Offset" to "$held"))
                    }
                    "DELETE" -> library.cancel(device, id).let { Reply(204) }
                    else -> throw Refusal(405, "not-allowed", "No $method on an upload")
                }
            }
            method == "POST" && path == "/api/v1/backup/commit" ->
                ok(CommitAnswers.serializer(), library.commit(device, x.read(CommitRequest.serializer()).assets, now))
            method == "POST" && path == "/api/v1/backup/changes" -> {
                val changes = json.parseToJsonElement(x.requestBody.readBytes().decodeToString())
                    .jsonObject.getValue("changes").jsonArray.map { it.jsonObject }
                ok(ChangeAnswers.serializer(), library.changes(device, changes))
            }
            method == "GET" && path == APP_PATH -> app(x.requestHeaders.getFirst("If-None-Match"))
            else -> throw Refusal(404, "not-found", "No $method $path here")
        }
    }

    /** The newest APK in [apps], tagged with its SHA-256. */
    private fun app(ifNoneMatch: String?): Reply {
        val apk = apps.listFiles { file -> file.name.endsWith(".apk") }.orEmpty().maxByOrNull { it.lastModified() }
            ?: throw Refusal(404, NO_APP, "No app is published here")
        val etag = "\"" + apk.inputStream().use { sha256(it) }.first + "\""
        if (ifNoneMatch == etag) return Reply(304, headers = mapOf("ETag" to etag))
        return Reply(200, type = "application/vnd.android.package-archive", headers = mapOf("ETag" to etag), file = apk)
    }
}

/** The server's certificate and key, made once (EC P-256, self-signed) and kept in [pem]. */
private fun certificate(pem: File): HeldCertificate {
    if (pem.exists()) return HeldCertificate.decode(pem.readText())
    val made = HeldCertificate.Builder()
        .commonName("home media server stand-in")
        .addSubjectAlternativeName("localhost")
        .addSubjectAlternativeName("127.0.0.1")
        .duration(3650, TimeUnit.DAYS)
        .build()
    pem.writeText(made.certificatePem() + made.privateKeyPkcs8Pem())
    return made
}
