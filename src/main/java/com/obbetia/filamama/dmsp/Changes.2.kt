package com.obbetia.filamama.dmsp

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType

/** Changes sent per batch. */
const val CHANGES_BATCH = 500

const val FOLDER_OPS = "folder-ops"

const val OFFLOAD = "offload"

internal val JSON_TYPE = "application/json".toMediaType()

/** The JSON object sent to the server for one change. */
fun Change.toJson(): JsonObject = buildJsonObject {
    when (val change = this@toJson) {
        is Change.Item -> {
            put("key", change.key)
            change.favorite?.let { put("favorite", it) }
            change.filed?.let { put("folder", it.folder) }
            if (change.deleted) put("deleted", true)
            if (change.offloaded) put("offloaded", true)
        }
        is Change.FolderMove -> {
            put("", "folder-move")
            put("from", change.from)
            put("", change.to)
        }
        is Change.FolderCreate -> {
            put("", "folder-create")
            put("folder", change.folder)
        }
        is Change.FolderDelete -> {
            put("", "folder-delete")
            put("folder", change.folder)
        }
    }
}

/** The request body carrying [changes]. */
fun changesBody(changes: List<Change>): String = buildJsonObject {
    put("changes", buildJsonArray { for (change in changes) add(change.toJson()) })
}.toString()

/** The volume part of a key: everything before its last ':', or empty. */
fun volumeOf(key: String): String = key.substringBeforeLast(':', "")

/**
 * Diffs what the phone holds against the record of what was last sent and
 * returns the changes to send.
 *
 * Sent keys on a [rebuilt] volume are dropped from the record and returned in
 * the plan. Only keys on a [listed] volume that are not [holding] are compared,
 * and sound files only when [sounds]. A key missing from the phone is sent as
 * deleted, or as offloaded when it is in [freed]. A sent offload that is back on
 * the phone, and not freed, is returned as covered. An unsure entry resends its
 * folder and favorite. With [folderOps], the folder moves found by [collapse]
 * replace the per-file folder steps they carry.
 */
fun plan(
    sent: Map<String, SentItem>,
    phone: Map<String, OnPhone>,
    listed: Set<String>,
    folderOps: Boolean,
    rebuilt: Set<String> = emptySet(),
    holding: Set<String> = emptySet(),
    freed: Set<String> = emptySet(),
    sounds: Boolean = false,
): Plan {
    val rebuiltKeys = sent.keys.filterTo(mutableSetOf()) { volumeOf(it) in rebuilt }
    val effectiveSent = sent - rebuiltKeys
    val folderMoves = mutableMapOf<String, String?>()
    val favorites = mutableMapOf<String, Boolean>()
    val gone = mutableSetOf<String>()
    val goneFreed = mutableSetOf<String>()
    val coveredOffloads = mutableSetOf<String>()
    val unsure = mutableMapOf<String, OnPhone>()
    for ((key, record) in effectiveSent) {
        if (key in holding) continue
        if (volumeOf(key) !in listed) continue
        if (record.sound && !sounds) continue
        val local = phone[key]
        if (key in freed && local == null) {
            goneFreed += key
            continue
        }
        if (key in freed && record.offloaded) continue
        if (record.offloaded) {
            if (local != null) coveredOffloads += key
            continue
        }
        if (local == null) {
            gone += key
            continue
        }
        if (record.unsure) {
            unsure[key] = local
            continue
        }
        if (local.folder != record.folder) folderMoves[key] = local.folder
        if (local.favorite != record.favorite) favorites[key] = local.favorite
    }

    // Folder moves only when folder-ops is granted; the files they carry drop
    // their per-file folder step.
    val candidates = if (folderOps) collapse(effectiveSent, folderMoves) else emptyList()
    val covered = candidates.flatMapTo(mutableSetOf()) { it.keys }
    val affected = (folderMoves.keys - covered) + favorites.keys + gone + goneFreed + unsure.keys
    val items = affected.sorted().map { key ->
        when {
            key in gone -> Change.Item(key, deleted = true)
            // A freed file no longer on the phone is reported as offloaded.
            key in goneFreed -> Change.Item(key, offloaded = true)
            else -> unsure[key]?.let { local ->
                Change.Item(key, favorite = local.favorite, filed = Filed(local.folder))
            } ?: Change.Item(
                key,
                favorite = favorites[key],
                // A file carried by a folder move gets no per-file folder step.
                filed = if (key in folderMoves && key !in covered) Filed(folderMoves[key]) else null,
            )
        }
    }
    val instructions = candidates.map { Change.FolderMove(it.from, it.to) } + items
    return Plan(instructions, coveredOffloads, rebuiltKeys)
}

/** A folder rename and the sent keys it carries. */
data class Move(val from: String, val to: String, val keys: Set<String>)

/**
 * Finds folder renames that explain the per-file folder changes in [moved].
 * Candidates are the folder pairs left after dropping the trailing path
 * segments the old and new folder share. A rename is kept only when at least
 * two sent files sit under its source folder and every one of them moved to the
 * matching place under the target. Renames are taken by most files first, then
 * deeper sources first, then by source name, skipping any that overlaps one
 * already taken.
 */
fun collapse(
    sent: Map<String, SentItem>,
    moved: Map<String, String?>,
): List<Move> {
    val candidates = mutableSetOf<Pair<String, String>>()
    for ((key, to) in moved) {
        val old = sent.getValue(key).folder ?: continue
        if (to == null) continue
        val src = old.split('/')
        val dst = to.split('/')
        for (n in src.indices) {
            if (n >= dst.size) break
            if (n != 0 && src[src.size - n] != dst[dst.size - n]) break
            candidates += src.dropLast(n).joinToString("/") to dst.dropLast(n).joinToString("/")
        }
    }
    val formed = candidates.mapNotNull { (from, to) ->
        if (to == from || to.startsWith("$from/")) return@mapNotNull null
        val under = sent.filterValues { f -> f.folder?.let { it == from || it.isBelow(from) } == true }
        val agrees = under.all { (key, file) ->
            moved[key] == to + (file.folder ?: return@all false).removePrefix(from)
        }
        if (!agrees) return@mapNotNull null
        if (under.size < 2) return@mapNotNull null
        Move(from, to, under.keys)
    }
    return formed
        .sortedWith(
            compareByDescending<Move> { it.keys.size }
                .thenByDescending { it.from.count { c -> c == '/' } }
                .thenBy { it.from },
        )
        .fold(mutableListOf<Move>()) { taken, next ->
            val clear = taken.none { t ->
                listOf(next.from, next.to).any { s -> listOf(t.from, t.to).any { s.overlaps(it) } }
            }
            if (clear) taken += next
            taken
        }
}

private fun String.isBelow(prefix: String) = startsWith("$prefix/")

private fun String.overlaps(other: String) = this == other || isBelow(other) || other.isBelow(this)

/**
 * Folds the server's answers into the sent record: an item reported unknown,
 * or whose deletion was applied, is forgotten; other applied items and applied
 * folder moves update their entries; everything else changes nothing.
 */
fun Map<String, SentItem>.applying(
    results: List<Pair<Change, ChangeResult>>,
): Map<String, SentItem> {
    val state = toMutableMap()
    for ((change, result) in results) when (change) {
        is Change.Item -> when {
            result.unknown || (result.applied && change.deleted) -> state.remove(change.key)
            result.applied -> state[change.key]?.let { old ->
                state[change.key] = old.copy(
                    folder = change.filed.let { if (it != null) it.folder else old.folder },
                    favorite = change.favorite ?: old.favorite,
                    offloaded = change.offloaded || old.offloaded,
                    // Stays unsure unless both folder and favorite were sent.
                    unsure = old.unsure && (change.filed == null || change.favorite == null),
                )
            }
        }
        is Change.FolderMove -> if (result.applied) {
            for ((key, old) in state) {
                val folder = old.folder ?: continue
                if (folder == change.from || folder.isBelow(change.from)) {
                    state[key] = old.copy(folder = change.to + folder.removePrefix(change.from))
                }
            }
        }
        is Change.FolderCreate, is Change.FolderDelete ->
            Unit // nothing in the record changes
    }
    return state
}

/**
 * Records the uploaded [items] the server [answered] for, taking their size,
 * modification time and sound flag from the phone.
 */
fun Map<String, SentItem>.recording(
    answered: Map<String, Answered>,
    items: Collection<LocalItem>,
): Map<String, SentItem> {
    if (answered.isEmpty()) return this
    val state = toMutableMap()
    for (item in items) {
        val how = answered[item.key] ?: continue
        val old = state[item.key]
        state[item.key] = when (how) {
            Answered.COMMITTED -> SentItem(item.envelope.folder, item.envelope.favorite == true, item.size, item.modifiedAt, false, false, item.sound)
            // Keeps the favorite and unsure flag already recorded.
            Answered.LINKED -> {
                val unsure = old?.unsure ?: false
                SentItem(item.envelope.folder, old?.favorite ?: false, item.size, item.modifiedAt, false, unsure, item.sound)
            }
            Answered.KNOWN ->
                old?.copy(size = item.size, modifiedAt = item.modifiedAt, offloaded = false, sound = item.sound)
                    // No record yet: start one from what the phone sees, marked unsure.
                    ?: SentItem(item.envelope.folder, item.envelope.favorite == true, item.size, item.modifiedAt, false, true, item.sound)
        }
    }
    return state
}

/** Builds a sent record from what is on the phone, leaving out the [changed] keys. */
fun seed(
    phone: Map<String, OnPhone>,
    changed: Set<String>,
): Map<String, SentItem> {
    val rest = phone.filterKeys { it !in changed }
    return rest.mapValues { (_, local) ->
        SentItem(local.folder, local.favorite, local.size, local.modifiedAt, false, false, local.sound)
    }
}
