package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.Change
import com.obbetia.filamama.dmsp.ChangeResult
import com.obbetia.filamama.dmsp.SentItem
import com.obbetia.filamama.dmsp.applying
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** One day, in ms. */
private const val DAY_MS = 86_400_000L

/** Days a file stays on the phone by default before it may be freed. */
const val DEFAULT_KEEP_DAYS = 30

/** How long a freed key stays remembered in the record's freed list, in ms (thirty days). */
const val FREED_MS = 30L * DAY_MS

/** The most files one selection takes. */
const val FREE_AT_ONCE = 1000

/** How long a freeing order keeps holding its keys, in ms (an hour). */
const val HOLD_MS = 3_600_000L

/** The keep-day values to choose from. */
val KEEP_DAYS_CHOICES = listOf(7, 30, 90, 365)

/** Folder names of WhatsApp media; a file under any of them is never freed. Each path
 *  component is compared, lowercased. */
private val WHATSAPP_FOLDERS = setOf(
    "whatsapp",
    "whatsapp business",
    "com.whatsapp",
    "com.whatsapp.w4b",
)

/**
 * A null folder is never WhatsApp. Only whole path components match, so "DCIM/WhatsApp/a" matches
 * but "WhatsAppOld" does not.
 */
fun isWhatsApp(folder: String?): Boolean =
    folder?.split('/')?.any { it.lowercase() in WHATSAPP_FOLDERS } == true

/** The files that may be freed: sent with the same size and modification time as the phone
 *  copy, not offloaded yet, not a sound, not in [inFlight], not a favorite, not under a
 *  WhatsApp folder, and dated before the last [keepDays] days. Units from [together] go
 *  whole, oldest first, up to [limit] files; the rest is left for a later run. */
fun select(
    held: List<Held>,
    record: Map<String, SentItem>,
    nowMs: Long,
    keepDays: Int,
    inFlight: Set<String> = emptySet(),
    limit: Int = FREE_AT_ONCE,
): Selection {
    // The cutoff is Long arithmetic, so large keepDays cannot overflow Int. Example: keepDays 30
    // puts it 2,592,000,000 ms before nowMs. A file dated exactly at the cutoff is kept, since the
    // test below is strict.
    val cutoff = nowMs - keepDays * DAY_MS
    fun mayGo(f: Held): Boolean {
        val item = record[f.key] ?: return false
        return f.kind != Kind.SOUND && !item.offloaded && item.size != null && item.size == f.size
            && item.modifiedAt == f.modifiedAt && f.key !in inFlight && !f.favorite
            && !isWhatsApp(f.folder) && f.datedMs < cutoff
    }
    // One failing file keeps its whole unit, so a photo is never freed without its video.
    val units = together(held)
        .filter { unit -> unit.all(::mayGo) }
        .sortedBy { unit -> unit.minOf { it.datedMs } }
    val selected = mutableListOf<Held>()
    var deferred = false
    for (unit in units) {
        // This stops at the first unit that does not fit, even if a later, smaller one would, so
        // the oldest units always go first. Example: with 999 files taken, a photo and video pair
        // is deferred.
        if (selected.size + unit.size > limit) { deferred = true; break }
        selected.addAll(unit)
    }
    return Selection(selected, selected.sumOf { it.size }, deferred)
}

/**
 * The files accepted by [keep], taken as whole [together] units: a unit stays only if
 * [keep] accepts every file in it.
 */
fun wholly(items: List<Held>, keep: (Held) -> Boolean): List<Held> =
    together(items)
        .filter { unit -> unit.all(keep) }
        .flatten()

/** Group the offered files: exactly a photo and a video sharing folder, key prefix (before
 *  the last ':') and lowercased name stem form one unit; every other file is a unit of its
 *  own. */
fun together(held: List<Held>): List<List<Held>> {
    // A key without ':' is its own prefix. A null stem never forms a pair, and a group of three or
    // more falls apart into single units.
    val groups = held.groupBy { Triple(it.folder, it.key.substringBeforeLast(':'), stem(it.name)) }
    return groups.flatMap { (key, g) ->
        if (key.third != null && g.size == 2 &&
            g.map { it.kind }.toSet() == setOf(Kind.PHOTO, Kind.VIDEO)
        ) listOf(g) else g.map { listOf(it) }
    }
}

/** The lowercased file name without its extension, or null when that is empty. */
private fun stem(name: String?) =
    name?.substringBeforeLast('.')?.lowercase()?.takeIf { it.isNotEmpty() }

/** Marks [keys] as being freed, tells the server to offload them, and returns the keys the
 *  server confirmed offloaded. */
suspend fun offload(
    keys: List<String>,
    nowMs: Long,
    update: (((SentRecord) -> SentRecord) -> SentRecord),
    tell: (suspend (List<Change>, (List<Pair<Change, ChangeResult>>) -> Unit) -> List<ChangeResult>),
): List<String> {
    // Marking the keys offloaded before telling the server keeps a concurrent select from picking
    // them, because mayGo rejects offloaded items.
    update { it.freeing(keys, nowMs) }
    val changes = keys.map { Change.Item(it, offloaded = true) }
    // Each batch of answers is written to the record as it arrives, ahead of the final result
    // list.
    val results = tell(changes) { done ->
        update { rec -> rec.copy(items = rec.items?.applying(done)) }
    }
    // zip pairs results with keys by position and stops at the shorter list, so any key without a
    // result counts as not done.
    val done = keys.zip(results).filter { (_, r) -> r.applied && r.offloaded == true }
        .map { it.first }
    // The keys not confirmed offloaded are let go again.
    if (done.size < keys.size) {
        update { it.lettingGo(keys - done.toSet()) }
    }
    return done
}

/** Marks [keys] offloaded, records them as the freeing order started at [nowMs], and
 *  remembers each of them as freed at [nowMs]. */
fun SentRecord.freeing(keys: Collection<String>, nowMs: Long): SentRecord =
    copy(
        items = items?.mapValues { (key, item) -> if (key in keys) item.copy(offloaded = true) else item },
        freeing = Freeing(keys.toSet(), nowMs),
        freed = freed + keys.associateWith { nowMs },
    )

/** The keys of a freeing order younger than [HOLD_MS]. */
fun SentRecord.holding(nowMs: Long): Set<String> =
    freeing?.takeIf { nowMs - it.at < HOLD_MS }?.keys.orEmpty()

/** The keys freed less than [FREED_MS] before [nowMs]. */
fun SentRecord.unsettled(nowMs: Long): Set<String> =
    freed.filterValues { nowMs - it < FREED_MS }.keys

/** Drops [keys] from the freeing order (which goes away once empty) and from the freed
 *  list. */
fun SentRecord.lettingGo(keys: Collection<String>): SentRecord =
    copy(
        freeing = freeing?.copy(keys = freeing.keys - keys.toSet())?.takeIf { it.keys.isNotEmpty() },
        freed = freed - keys.toSet(),
    )

/** Marks [keys] offloaded and clears the freeing order. */
fun SentRecord.trashed(keys: Collection<String>): SentRecord =
    copy(
        items = items?.mapValues { (key, item) -> if (key in keys) item.copy(offloaded = true) else item },
        freeing = null,
    )

/** Under [runs]: marks [keys] as trashed in the record, tells the server they are offloaded,
 *  and settles the record with each answer as it lands. */
suspend fun trashedAndTold(
    keys: List<String>,
    runs: Mutex,
    update: (((SentRecord) -> SentRecord) -> SentRecord),
    tell: (suspend (List<Change>, (List<Pair<Change, ChangeResult>>) -> Unit) -> List<ChangeResult>),
) {
    // The lock is held until the server has answered, so other holders of runs wait for the whole
    // exchange.
    runs.withLock {
        update { it.trashed(keys) }
        tell(keys.map { Change.Item(it, offloaded = true) }) { done ->
            update { it.settling(done) }
        }
    }
}

/** Applies the answers to the items, and drops from the freed list every offloading change
 *  that was applied or whose outcome is unknown. */
fun SentRecord.settling(results: List<Pair<Change, ChangeResult>>): SentRecord =
    copy(
        items = items?.applying(results),
        freed = freed - results.mapNotNull { (c, r) ->
            (c as? Change.Item)?.takeIf { it.offloaded && (r.applied || r.unknown) }?.key
        }.toSet(),
    )
