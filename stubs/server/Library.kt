// A stand-in for the home media server, for development and tests: what it holds (devices, uploads,
// commit tokens, the library), kept in its data folder.
package com.obbetia.filamama.homeserver

import com.obbetia.filamama.dmsp.AccountAnswer
import com.obbetia.filamama.dmsp.ChangeAnswers
import com.obbetia.filamama.dmsp.ChangeResult
import com.obbetia.filamama.dmsp.ClientInfo
import com.obbetia.filamama.dmsp.ClientUpdate
import com.obbetia.filamama.dmsp.CommitAnswer
import com.obbetia.filamama.dmsp.CommitAnswers
import com.obbetia.filamama.dmsp.CommitAsset
import com.obbetia.filamama.dmsp.DeviceAnswer
import com.obbetia.filamama.dmsp.DeviceUpdated
import com.obbetia.filamama.dmsp.Envelope
import com.obbetia.filamama.dmsp.ErrorBody
import com.obbetia.filamama.dmsp.IconAnswer
import com.obbetia.filamama.dmsp.InventoryAnswer
import com.obbetia.filamama.dmsp.InventoryAnswers
import com.obbetia.filamama.dmsp.InventoryItem
import com.obbetia.filamama.dmsp.Limits
import com.obbetia.filamama.dmsp.Quota
import com.obbetia.filamama.dmsp.RegisterAnswer
import com.obbetia.filamama.dmsp.RegisterRequest
import com.obbetia.filamama.dmsp.SessionAnswer
import com.obbetia.filamama.dmsp.SessionBackup
import com.obbetia.filamama.dmsp.UPLOAD_TTL_SECONDS
import com.obbetia.filamama.dmsp.sha256
import com.obbetia.filamama.dmsp.sha256Hex
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.security.SecureRandom
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** A paired device and the token it was granted. */
@Serializable
data class Device(
    val id: String,
    val name: String,
    val platform: String,
    val token: String,
    val hardwareId: String? = null,
    val client: ClientInfo? = null,
    val iconSha256: String? = null,
)

/** What a commit token stands for: one device's key with the content it declared. */
@Serializable
data class Grant(
    val device: String,
    val key: String,
    val sha256: String,
    val length: Long,
    val size: Long,
    val modifiedAt: String,
    val folder: String? = null,
    val issuedAt: Long,
    val assetId: String? = null,
)

/** An upload in progress or complete; its bytes are the file uploads/<id>. */
@Serializable
data class Upload(val device: String, val length: Long, val sha256: String, val complete: Boolean = false)

/** A library item: one device's key, its content (blobs/<sha256>) and its envelope. */
@Serializable
data class Asset(
    val id: String,
    val device: String,
    val key: String,
    val sha256: String,
    val size: Long,
    val modifiedAt: String,
    val envelope: Envelope,
    val trashed: Boolean = false,
    val offloaded: Boolean = false,
)

@Serializable
private data class Held(
    val devices: MutableMap<String, Device> = mutableMapOf(),
    val grants: MutableMap<String, Grant> = mutableMapOf(),
    val uploads: MutableMap<String, Upload> = mutableMapOf(),
    val assets: MutableMap<String, Asset> = mutableMapOf(),
    val folders: MutableSet<String> = mutableSetOf(),
)

/** A refusal, answered as the error envelope with [status]. */
class Refusal(val status: Int, val code: String, message: String, val headers: Map<String, String> = emptyMap()) :
    Exception(message)

/**
 * Everything the server holds, under [data]: library.json, blobs/ (content by SHA-256), uploads/
 * and icons/. Every call is one step under one lock, saved before it returns.
 */
class Library(data: File, private val codes: Set<String>, private val quota: Long?) {
    private val file = File(data, "library.json")
    private val blobs = File(data, "blobs").apply { mkdirs() }
    private val uploads = File(data, "uploads").apply { mkdirs() }
    private val icons = File(data, "icons").apply { mkdirs() }
    private val held: Held = if (file.exists()) json.decodeFromString(file.readText()) else Held()
    private val random = SecureRandom()
    private val ttlMs = UPLOAD_TTL_SECONDS * 1000

    private fun newId(): String = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }

    private fun save() = File(file.path + ".new").apply { writeText(json.encodeToString(held)) }.renameTo(file)

    /** Bytes held: every content stored once, whatever refers to it. */
    private fun used(): Long = blobs.listFiles().orEmpty().sumOf { it.length() }

    private fun assetOf(device: String, key: String): Asset? =
        held.assets.values.firstOrNull { it.device == device && it.key == key && !it.trashed }

    private fun answer(device: Device) = DeviceAnswer(device.id, device.name, device.client?.copy(iconSha256 = device.iconSha256))

    @Synchronized fun device(token: String): Device? = held.devices.values.firstOrNull { it.token == token }

    @Synchronized fun register(request: RegisterRequest): RegisterAnswer {
        if (codes.none { it.equals(request.code.trim(), ignoreCase = true) }) {
            throw Refusal(403, "invalid-code", "This code does not pair with this server")
        }
        val device = Device("dev-" + newId().take(8), request.name, request.platform, newId(), request.hardwareId, request.client)
        held.devices[device.id] = device
        save()
        return RegisterAnswer(answer(device), device.token, AccountAnswer(System.getProperty("user.name") ?: "home"))
    }

    @Synchronized fun session() = SessionAnswer(
        Quota(used(), quota),
        listOf("client-identity", "offload", "folder-ops", "audio"),
        // A file larger than the whole quota can never be taken.
        SessionBackup(Limits(maxResourceBytes = quota)),
    )

    @Synchronized fun declare(device: Device, update: ClientUpdate): DeviceUpdated {
        val declared = device.copy(client = update.client, hardwareId = update.hardwareId ?: device.hardwareId)
        held.devices[device.id] = declared
        save()
        return DeviceUpdated(answer(declared))
    }

    @Synchronized fun icon(device: Device, bytes: ByteArray): IconAnswer {
        if (device.client == null) throw Refusal(409, "client-unknown", "This installation was never declared")
        val sha = sha256Hex(bytes)
        File(icons, "${device.id}.png").writeBytes(bytes)
        held.devices[device.id] = device.copy(iconSha256 = sha)
        save()
        return IconAnswer(sha)
    }

    /**
     * Without resources (phase 1): known when this device's key is held unchanged, else hash.
     * With them (phase 2): known when the key holds that content, linked when the content is held
     * under another key, else send with a commit token.
     */
    @Synchronized fun inventory(device: Device, items: List<InventoryItem>, now: Long): InventoryAnswers {
        val results = items.map { item ->
            val asset = assetOf(device.id, item.key)
            val resource = item.resources?.firstOrNull { it.role == "primary" }
            when {
                resource == null -> InventoryAnswer(
                    item.key,
                    if (asset != null && asset.size == item.size && asset.modifiedAt == item.modifiedAt) "known" else "hash",
                )
                asset?.sha256 == resource.sha256 -> {
                    held.assets[asset!!.id] = asset.copy(size = item.size, modifiedAt = item.modifiedAt)
                    InventoryAnswer(item.key, "known")
                }
                File(blobs, resource.sha256).exists() -> {
                    val id = asset?.id ?: newId()
                    held.assets[id] = Asset(id, device.id, item.key, resource.sha256, item.size, item.modifiedAt,
                        asset?.envelope?.copy(folder = item.folder) ?: Envelope(folder = item.folder))
                    InventoryAnswer(item.key, "linked")
                }
                else -> {
                    val token = newId()
                    held.grants[token] = Grant(device.id, item.key, resource.sha256, resource.size, item.size,
                        item.modifiedAt, item.folder, now)
                    InventoryAnswer(item.key, "send", token)
                }
            }
        }
        save()
        return InventoryAnswers(results)
    }

    /** Opens an upload of [length] bytes whose SHA-256 is [sha256], with [body] as its first bytes. */
    @Synchronized fun open(device: Device, length: Long, sha256: String, complete: Boolean, body: InputStream): String {
        val id = newId()
        File(uploads, id).outputStream().use { body.copyTo(it) }
        held.uploads[id] = Upload(device.id, length, sha256, complete)
        save()
        return id
    }

    private fun upload(device: Device, id: String): Upload =
        held.uploads[id]?.takeIf { it.device == device.id } ?: throw Refusal(404, "unknown-upload", "No such upload")

    /** The bytes held and whether the upload is complete. */
    @Synchronized fun offset(device: Device, id: String): Pair<Long, Boolean> =
        upload(device, id).let { File(uploads, id).length() to it.complete }

    /** Appends [body] at [offset]; returns the new offset. */
    @Synchronized fun append(device: Device, id: String, offset: Long, complete: Boolean, body: InputStream): Long {
        val upload = upload(device, id)
        val bytes = File(uploads, id)
        if (upload.complete) throw Refusal(409, "upload-complete", "This upload is already complete")
        if (offset != bytes.length()) {
            throw Refusal(409, "offset-mismatch", "The upload holds ${bytes.length()} bytes",
                mapOf("Upload-Offset" to bytes.length().toString()))
        }
        // Bytes received before a cut stay, so the next run resumes after them.
        FileOutputStream(bytes, true).use { body.copyTo(it) }
        if (complete) held.uploads[id] = upload.copy(complete = true)
        save()
        return bytes.length()
    }

    @Synchronized fun cancel(device: Device, id: String) {
        upload(device, id)
        held.uploads.remove(id)
        File(uploads, id).delete()
        save()
    }

    /**
     * Commits [assets] into the library. Each is checked against its commit token and upload; when
     * what passes would take the library past the quota, nothing is committed (507). A token
     * committed before answers committed again.
     */
    @Synchronized fun commit(device: Device, assets: List<CommitAsset>, now: Long): CommitAnswers {
        val checked = assets.map { asset ->
            try {
                checked(device, asset, now)
            } catch (refusal: Refusal) {
                refusal
            }
        }
        val adding = checked.filterIsInstance<Grant>()
            .filter { it.assetId == null && !File(blobs, it.sha256).exists() }
            .distinctBy { it.sha256 }
            .sumOf { it.length }
        if (quota != null && adding > 0 && used() + adding > quota) {
            throw Refusal(507, "quota-exceeded", "The library would pass its quota of $quota bytes")
        }
        val results = assets.zip(checked).map { (asset, outcome) ->
            when (outcome) {
                is Refusal -> CommitAnswer("failed", error = ErrorBody(outcome.code, outcome.message.orEmpty()))
                else -> CommitAnswer("committed", committed(asset, outcome as Grant))
            }
        }
        save()
        return CommitAnswers(results)
    }

    /** The grant [asset] commits under, once its upload is complete and holds what was declared. */
    private fun checked(device: Device, asset: CommitAsset, now: Long): Grant {
        val grant = held.grants[asset.commitToken]?.takeIf { it.device == device.id && now - it.issuedAt < ttlMs }
            ?: throw Refusal(410, "unknown-commit-token", "This commit token is unknown or expired")
        if (grant.assetId != null) return grant
        val id = asset.resources.firstOrNull { it.role == "primary" }?.uploadId
        val upload = held.uploads[id]?.takeIf { it.device == device.id && it.complete }
            ?: throw Refusal(404, "unknown-upload", "No complete upload $id")
        val bytes = File(uploads, id!!)
        if (bytes.length() != upload.length || upload.length != grant.length) {
            throw Refusal(409, "length-mismatch", "The upload holds ${bytes.length()} bytes, ${grant.length} were declared")
        }
        val sha = bytes.inputStream().use { sha256(it) }.first
        if (sha != upload.sha256 || sha != grant.sha256) {
            throw Refusal(409, "digest-mismatch", "The upload's SHA-256 is not the one declared")
        }
        return grant
    }

    /** Moves the upload's bytes into the library under the grant's key; returns the asset id. */
    private fun committed(asset: CommitAsset, grant: Grant): String {
        grant.assetId?.let { return it }
        val id = asset.resources.first { it.role == "primary" }.uploadId
        val blob = File(blobs, grant.sha256)
        if (blob.exists()) File(uploads, id).delete() else File(uploads, id).renameTo(blob)
        held.uploads.remove(id)
        val assetId = assetOf(grant.device, grant.key)?.id ?: newId()
        held.assets[assetId] = Asset(assetId, grant.device, grant.key, grant.sha256, grant.size, grant.modifiedAt,
            asset.metadata.copy(folder = asset.metadata.folder ?: grant.folder))
        held.grants[asset.commitToken] = grant.copy(assetId = assetId)
        return assetId
    }

    /**
     * Applies [changes] as the client writes them: an item change under "key"; a folder move as
     * "from" with the target under ""; folder-create and folder-delete under "" with "folder".
     */
    @Synchronized fun changes(device: Device, changes: List<JsonObject>): ChangeAnswers {
        val results = changes.map { change ->
            val key = change["key"]?.jsonPrimitive?.contentOrNull
            val from = change["from"]?.jsonPrimitive?.contentOrNull
            val op = change[""]?.jsonPrimitive?.contentOrNull
            when {
                key != null -> item(device, key, change)
                from != null && op != null -> move(from, op)
                op == "folder-create" -> change["folder"]!!.jsonPrimitive.content.let {
                    ChangeResult("applied", op = op, created = held.folders.add(it))
                }
                op == "folder-delete" -> change["folder"]!!.jsonPrimitive.content.let { folder ->
                    val under = { f: String? -> f != null && (f == folder || f.startsWith("$folder/")) }
                    val removed = held.folders.count(under)
                    held.folders.removeAll(under)
                    val emptied = held.assets.values.filter { under(it.envelope.folder) }
                    for (asset in emptied) held.assets[asset.id] = asset.copy(envelope = asset.envelope.copy(folder = null))
                    ChangeResult("applied", op = op, removed = removed, assets = emptied.size)
                }
                else -> ChangeResult("unsupported", op = op)
            }
        }
        save()
        return ChangeAnswers(results)
    }

    private fun item(device: Device, key: String, change: JsonObject): ChangeResult {
        val asset = assetOf(device.id, key) ?: return ChangeResult("not-found", key = key)
        var envelope = asset.envelope
        change["favorite"]?.let { envelope = envelope.copy(favorite = it.jsonPrimitive.boolean) }
        // An explicit null folder means the file now has none; an absent one leaves it.
        if ("folder" in change) envelope = envelope.copy(folder = change["folder"]!!.jsonPrimitive.contentOrNull)
        val deleted = change["deleted"]?.jsonPrimitive?.boolean == true
        val offloaded = change["offloaded"]?.jsonPrimitive?.boolean == true
        // A deleted file goes to the trash; an offloaded one stays, as the only copy.
        held.assets[asset.id] = asset.copy(envelope = envelope, trashed = deleted, offloaded = asset.offloaded || offloaded)
        return ChangeResult("applied", key = key, assetId = asset.id,
            trashed = deleted.takeIf { it }, offloaded = offloaded.takeIf { it })
    }

    private fun move(from: String, to: String): ChangeResult {
        val moved = { f: String -> to + f.removePrefix(from) }
        val under = { f: String? -> f != null && (f == from || f.startsWith("$from/")) }
        val folders = held.folders.filter(under)
        held.folders.removeAll(folders.toSet())
        held.folders.addAll(folders.map(moved))
        val assets = held.assets.values.filter { under(it.envelope.folder) }
        for (asset in assets) {
            held.assets[asset.id] = asset.copy(envelope = asset.envelope.copy(folder = moved(asset.envelope.folder!!)))
        }
        return ChangeResult("applied", op = "folder-move", folders = folders.size, assets = assets.size)
    }
}
