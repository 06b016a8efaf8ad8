// A stand-in for the phone's MediaStore, for the start and the tests under Robolectric: a
// ContentProvider for the "media" authority that serves the pictures, films and sounds found under
// one folder (a file a row, read again at each query), with the columns, calls, files and trash
// request that the app uses. The folder is the primary external volume.
package stubs.media

import android.app.PendingIntent
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.os.Process
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.provider.MediaStore.Files.FileColumns
import android.webkit.MimeTypeMap
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.StorageVolumeBuilder
import java.io.File
import java.io.FileNotFoundException

class MediaStoreStub : ContentProvider() {

    /** The folder served; set by [install]. */
    lateinit var folder: File

    private val db = SQLiteDatabase.create(null).apply {
        execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type INTEGER, " +
                "relative_path TEXT, _display_name TEXT, mime_type TEXT, _size INTEGER, date_modified INTEGER, " +
                "datetaken INTEGER, is_favorite INTEGER DEFAULT 0, duration INTEGER, generation_added INTEGER, " +
                "generation_modified INTEGER, is_trashed INTEGER DEFAULT 0)",
        )
    }

    /** Raised at each change; rows take the new value as their generation. */
    private var generation = 0L

    /** The last trash request: its items and the values it sets. */
    private var trash: Pair<List<Uri>, ContentValues>? = null

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? {
        val (where, args) = rows(uri, selection, selectionArgs) ?: return null
        return db.query("files", projection, where, args, null, null, sortOrder)
    }

    /** Sets columns (IS_FAVORITE, IS_TRASHED) of the rows named; they count as modified. */
    @Synchronized
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?): Int {
        val (where, args) = rows(uri, selection, selectionArgs) ?: return 0
        val changed = ContentValues(values).apply { put(FileColumns.GENERATION_MODIFIED, ++generation) }
        return db.update("files", changed, where, args)
    }

    /** What MediaStore.getVersion, getGeneration and createTrashRequest ask for. */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? = when (method) {
        "get_version" -> Bundle().apply { putString(Intent.EXTRA_TEXT, "1") }
        "get_generation" -> Bundle().apply { putLong(Intent.EXTRA_INDEX, scan()) }
        "create_trash_request" -> {
            val clip = extras!!.getParcelable("clip_data", ClipData::class.java)!!
            trash = List(clip.itemCount) { clip.getItemAt(it).uri } to extras.getParcelable("content_values", ContentValues::class.java)!!
            val intent = PendingIntent.getActivity(requireContext(), 0, Intent(method), PendingIntent.FLAG_IMMUTABLE)
            Bundle().apply { putParcelable("result", intent) }
        }
        else -> null
    }

    /** Applies the last trash request, as when the user accepts the system's prompt: its items leave every listing. */
    fun acceptTrash() {
        trash?.let { (uris, values) -> uris.forEach { update(it, values, null, null) } }
        trash = null
    }

    /** The item's file, for openInputStream; the requireOriginal form names the same item. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val path = query(uri, arrayOf(FileColumns.DATA), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(File(path), ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    /** The selection for a collection or item URI (`<volume>/<images|video|audio>/media[/<id>]`), trashed rows left out. */
    private fun rows(uri: Uri, selection: String?, selectionArgs: Array<String>?): Pair<String, Array<String>>? {
        val segments = uri.pathSegments
        if (segments.getOrNull(0) !in VOLUMES) return null
        val type = COLLECTIONS[segments.getOrNull(1)] ?: return null
        scan()
        var where = "${FileColumns.MEDIA_TYPE} = ? AND ${FileColumns.IS_TRASHED} = 0"
        val args = mutableListOf(type.toString())
        segments.getOrNull(3)?.let { where += " AND ${FileColumns._ID} = ?"; args += it }
        if (selection != null) where += " AND ($selection)"
        return where to (args + selectionArgs.orEmpty()).toTypedArray()
    }

    /** Brings the table in line with the folder: new and changed files take a new generation. */
    @Synchronized
    private fun scan(): Long {
        val present = HashSet<String>()
        for (file in folder.walkTopDown().filter { it.isFile }.sortedBy { it.path }) {
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            val type = TYPES[mime?.substringBefore('/')] ?: continue
            present += file.path
            val known = db.query("files", arrayOf(FileColumns.SIZE, FileColumns.DATE_TAKEN), "${FileColumns.DATA} = ?", arrayOf(file.path), null, null, null)
                .use { if (it.moveToFirst()) it.getLong(0) to it.getLong(1) else null }
            if (known == file.length() to file.lastModified()) continue
            val row = ContentValues().apply {
                put(FileColumns.DATA, file.path)
                put(FileColumns.MEDIA_TYPE, type)
                put(FileColumns.RELATIVE_PATH, file.parentFile!!.relativeTo(folder).path + "/")
                put(FileColumns.DISPLAY_NAME, file.name)
                put(FileColumns.MIME_TYPE, mime)
                put(FileColumns.SIZE, file.length())
                put(FileColumns.DATE_MODIFIED, file.lastModified() / 1000)
                put(FileColumns.DATE_TAKEN, file.lastModified())
                put(FileColumns.DURATION, if (type == FileColumns.MEDIA_TYPE_IMAGE) null else duration(file))
                put(FileColumns.GENERATION_MODIFIED, ++generation)
            }
            if (known == null) {
                db.insert("files", null, row.apply { put(FileColumns.GENERATION_ADDED, generation) })
            } else {
                db.update("files", row, "${FileColumns.DATA} = ?", arrayOf(file.path))
            }
        }
        val gone = db.query("files", arrayOf(FileColumns.DATA), null, null, null, null, null)
            .use { generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList() } - present
        gone.forEach { db.delete("files", "${FileColumns.DATA} = ?", arrayOf(it)) }
        return generation
    }

    /** The length in ms as MediaMetadataRetriever reads it (under Robolectric: what ShadowMediaMetadataRetriever was given). */
    private fun duration(file: File): Long? = MediaMetadataRetriever().use {
        it.setDataSource(file.path)
        it.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
    }

    companion object {
        private val VOLUMES = setOf(MediaStore.VOLUME_EXTERNAL, MediaStore.VOLUME_EXTERNAL_PRIMARY)
        private val COLLECTIONS = mapOf(
            "images" to FileColumns.MEDIA_TYPE_IMAGE,
            "video" to FileColumns.MEDIA_TYPE_VIDEO,
            "audio" to FileColumns.MEDIA_TYPE_AUDIO,
        )
        private val TYPES = mapOf(
            "image" to FileColumns.MEDIA_TYPE_IMAGE,
            "video" to FileColumns.MEDIA_TYPE_VIDEO,
            "audio" to FileColumns.MEDIA_TYPE_AUDIO,
        )

        /**
         * Serves [folder] as the media store: mounts it as the primary external volume (what
         * MediaStore.getExternalVolumeNames reads) and registers the provider for the "media" authority.
         */
        fun install(folder: File): MediaStoreStub {
            val storage = RuntimeEnvironment.getApplication().getSystemService(StorageManager::class.java)
            shadowOf(storage).addStorageVolume(
                StorageVolumeBuilder("emulated;0", folder, "stand-in", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                    .setIsPrimary(true).build(),
            )
            return Robolectric.setupContentProvider(MediaStoreStub::class.java, MediaStore.AUTHORITY).also { it.folder = folder }
        }
    }
}
