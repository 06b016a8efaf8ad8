package com.obbetia.filamama.backup

import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.BaseColumns
import android.provider.MediaStore
import com.obbetia.filamama.dmsp.AUDIO
import com.obbetia.filamama.dmsp.Envelope
import com.obbetia.filamama.dmsp.OnPhone
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit

/**
 * Reads the phone's shared media through [MediaStore], across every external volume.
 *
 * Discovery is incremental: each volume's `MediaStore` generation is remembered, and only
 * rows added or touched since then are re-read. A file's `_ID` is unique within its volume,
 * so an item's key is `volume:id`.
 */
class MediaLibrary(private val context: Context, private val sounds: Boolean) {

    private val resolver: ContentResolver = context.contentResolver

    /** The kinds read by [find] and [listing]: sounds only when they are enabled. */
    private val kinds: List<Kind> = if (sounds) Kind.entries else VISUAL

    /**
     * Everything new or changed since each volume's watermark. A volume without a mark of
     * the same MediaStore version is read from scratch. When sounds are not read, the
     * sound marks are carried over unchanged.
     */
    fun changedSince(marks: Map<String, VolumeMark>, soundMarks: Map<String, VolumeMark>): Scan {
        val items = ArrayList<MediaItem>()
        val nextMarks = LinkedHashMap<String, VolumeMark>()
        // With sounds on, the sound marks are rebuilt like the visual ones, so a volume that is no
        // longer mounted loses its mark and is read from scratch if it returns.
        val nextSoundMarks = if (sounds) LinkedHashMap<String, VolumeMark>() else soundMarks.toMutableMap()
        for (volume in MediaStore.getExternalVolumeNames(context)) {
            val version = MediaStore.getVersion(context, volume)
            // Read before the queries, so a row changed while they run gets a higher generation
            // and is read again on the next scan rather than missed.
            val generation = MediaStore.getGeneration(context, volume)
            // A changed version means MediaStore rebuilt the volume's database; its
            // generation numbers no longer describe the rows we have.
            items += query(volume, VISUAL, since = marks[volume]?.generation?.takeIf { marks[volume]?.version == version }, ids = null)
            // Recorded even when the volume yielded no rows, so the next scan starts from this
            // generation.
            nextMarks[volume] = VolumeMark(version, generation)
            if (sounds) {
                val since = soundMarks[volume]?.generation?.takeIf { soundMarks[volume]?.version == version }
                items += query(volume, listOf(Kind.SOUND), since = since, ids = null)
                // Both marks take the same generation, but each is compared against its own
                // previous mark.
                nextSoundMarks[volume] = VolumeMark(version, generation)
            }
        }
        return Scan(items, nextMarks, nextSoundMarks, sounds)
    }

    /** Resolves specific items by their `volume:id` keys. */
    fun find(keys: Collection<String>): List<MediaItem> {
        // Keys naming a volume that is no longer present, or without a numeric id, are skipped.
        val present = MediaStore.getExternalVolumeNames(context)
        val byVolume = keys
            .mapNotNull {
                // Splits at the last colon, so everything after it must be the id.
                val volume = it.substringBeforeLast(':', "")
                val id = it.substringAfterLast(':').toLongOrNull()
                if (volume in present && id != null) volume to id else null
            }
            .groupBy({ it.first }, { it.second })
        return buildList {
            for ((volume, ids) in byVolume) {
                // Ids are joined into the SQL text rather than bound, and batched 500 at a time so
                // each IN list stays short. Every kind is queried, but an id matches in only one
                // collection because it is unique within the volume.
                ids.chunked(500).forEach { chunk -> addAll(query(volume, kinds, since = null, ids = chunk)) }
            }
        }
    }

    /**
     * Every row MediaStore lists for the kinds read, without the bytes. A volume for which
     * any query returns no cursor is left out entirely, rows and volume name alike.
     */
    fun listing(): Listing {
        val held = ArrayList<Held>()
        val volumes = LinkedHashSet<String>()
        for (volume in MediaStore.getExternalVolumeNames(context)) {
            val rows = ArrayList<Held>()
            // all() stops at the first kind with no cursor; rows already gathered for this volume
            // are then discarded.
            val complete = kinds.all { kind ->
                val cursor = resolver.query(kind.collection(volume), LISTING, null, null, null) ?: return@all false
                cursor.use {
                    val idCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
                    val relCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
                    val favCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_FAVORITE)
                    val sizeCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
                    val dateCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
                    val takenCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
                    val nameCol = it.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
                    while (it.moveToNext()) {
                        val modified = it.getLong(dateCol)
                        rows += Held(
                            key = "$volume:${it.getLong(idCol)}",
                            folder = folderOf(it.getStringOrNull(relCol)),
                            favorite = it.getInt(favCol) == 1,
                            size = it.getLong(sizeCol),
                            modifiedAt = Instant.ofEpochSecond(modified).toString(),
                            takenMs = it.getLongOrNull(takenCol)?.takeIf { t -> t > 0 },
                            modifiedMs = modified * 1000,
                            name = it.getStringOrNull(nameCol),
                            kind = kind,
                        )
                    }
                }
                true
            }
            // Only volumes read completely enter the listing, so a caller can tell which volumes
            // the listing speaks for.
            if (!complete) continue
            held += rows
            volumes += volume
        }
        return Listing(held, volumes, sounds)
    }

    /** The content URI of a listed item, rebuilt from its `volume:id` key. */
    fun uriOf(item: Held): Uri {
        val volume = item.key.substringBeforeLast(':')
        // Throws on a key without a numeric id; keys built by listing always end in one.
        val id = item.key.substringAfterLast(':').toLong()
        return ContentUris.withAppendedId(item.kind.collection(volume), id)
    }

    data class Listing(
        val held: List<Held>,
        val volumes: Set<String>,
        /** Whether the phone read sounds for this listing. */
        val sounds: Boolean,
    ) {
        /** The listed rows as the phone's metadata map, keyed by item key. */
        val items: Map<String, OnPhone>
            get() = held.associate {
                it.key to OnPhone(it.folder, it.favorite, it.size, it.modifiedAt, it.kind == Kind.SOUND)
            }
    }

    data class Scan(
        val items: List<MediaItem>,
        val marks: Map<String, VolumeMark>,
        val soundMarks: Map<String, VolumeMark>,
        val sounds: Boolean,
    )

    /**
     * Results come kind by kind, in the order of kinds, each in ascending _ID order.
     */
    private fun query(volume: String, kinds: List<Kind>, since: Long?, ids: List<Long>?): List<MediaItem> =
        kinds.flatMap { kind -> query(kind, volume, since, ids) }

    private fun query(kind: Kind, volume: String, since: Long?, ids: List<Long>?): List<MediaItem> {
        val collection = kind.collection(volume)
        val clauses = ArrayList<String>()
        val args = ArrayList<String>()
        if (since != null) {
            // Added or touched since the watermark.
            clauses += "(${MediaStore.MediaColumns.GENERATION_ADDED} > ? OR ${MediaStore.MediaColumns.GENERATION_MODIFIED} > ?)"
            args += since.toString()
            args += since.toString()
        }
        if (ids != null) clauses += "${BaseColumns._ID} IN (${ids.joinToString(",")})"
        // With neither filter, the whole collection is read.
        val selection = clauses.joinToString(" AND ").ifEmpty { null }

        val items = ArrayList<MediaItem>()
        // A null cursor yields no rows here, so a missing collection during a scan looks the same
        // as an empty one.
        resolver.query(collection, PROJECTION, selection, args.toTypedArray().takeIf { args.isNotEmpty() }, "${BaseColumns._ID} ASC")
            ?.use { cursor ->
                val col = Columns(cursor)
                while (cursor.moveToNext()) items += item(cursor, col, collection, volume, kind)
            }
        return items
    }

    private fun item(cursor: Cursor, c: Columns, collection: Uri, volume: String, kind: Kind): MediaItem {
        val id = cursor.getLong(c.id)
        // Epoch milliseconds; zero or negative means no capture time.
        val takenMillis = cursor.getLongOrNull(c.dateTaken)?.takeIf { it > 0 }
        return MediaItem(
            key = "$volume:$id",
            uri = ContentUris.withAppendedId(collection, id),
            kind = kind,
            size = cursor.getLong(c.size),
            // date_modified is in epoch seconds.
            modifiedAt = Instant.ofEpochSecond(cursor.getLong(c.dateModified)).toString(),
            envelope = Envelope(
                // DISPLAY_NAME, not DATA, which is deprecated from API 29.
                originalName = cursor.getStringOrNull(c.displayName),
                mime = cursor.getStringOrNull(c.mimeType),
                capturedAt = takenMillis?.let { localTime(it) },
                folder = folderOf(cursor.getStringOrNull(c.relativePath)),
                favorite = cursor.getInt(c.favorite) == 1,
                // Photos carry no duration.
                durationMs = if (kind == Kind.PHOTO) null else cursor.getLongOrNull(c.duration)?.takeIf { it > 0 },
            ),
            resolver = resolver,
        )
    }

    /** Column indexes of [PROJECTION] in a query's cursor. */
    private class Columns(cursor: Cursor) {
        val id = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)
        val displayName = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)
        val mimeType = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE)
        val size = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE)
        val dateModified = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED)
        val dateTaken = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_TAKEN)
        val relativePath = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)
        val favorite = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.IS_FAVORITE)
        val duration = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION)
    }

    private companion object {
        /**
         * Sound is left out, and is read only when sounds are enabled.
         */
        val VISUAL = listOf(Kind.PHOTO, Kind.VIDEO)
        val PROJECTION = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_FAVORITE,
            MediaStore.MediaColumns.DURATION,
        )
        val LISTING = arrayOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.IS_FAVORITE,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.DATE_TAKEN,
            MediaStore.MediaColumns.DISPLAY_NAME,
        )

        /** The relative path without surrounding slashes, or null when nothing is left. */
        fun folderOf(relativePath: String?): String? =
            relativePath?.trim('/')?.takeIf { it.isNotEmpty() }

        /**
         * The same volume name gives a different collection per kind, so a key is resolved only
         * together with its kind.
         */
        fun Kind.collection(volume: String): Uri = when (this) {
            Kind.PHOTO -> MediaStore.Images.Media.getContentUri(volume)
            Kind.VIDEO -> MediaStore.Video.Media.getContentUri(volume)
            Kind.SOUND -> MediaStore.Audio.Media.getContentUri(volume)
        }

        /** The capture time in the device's zone, to whole seconds, with an explicit offset. */
        fun localTime(epochMillis: Long): String =
            OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneId.systemDefault())
                .truncatedTo(ChronoUnit.SECONDS)
                .format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
    }
}

/** Null-safe column reads: MediaStore may leave a column NULL. */
internal fun Cursor.getStringOrNull(index: Int): String? = if (isNull(index)) null else getString(index)

internal fun Cursor.getLongOrNull(index: Int): Long? = if (isNull(index)) null else getLong(index)

/** Whether audio is both offered by the server and readable on this phone. */
fun soundsInSight(context: Context, features: List<String>?): Boolean =
    features?.contains(AUDIO) == true && Permissions.canReadAudio(context)
