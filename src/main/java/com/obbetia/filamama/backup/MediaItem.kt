package com.obbetia.filamama.backup

import android.content.ContentResolver
import android.net.Uri
import android.provider.MediaStore
import com.obbetia.filamama.dmsp.Envelope
import com.obbetia.filamama.dmsp.LocalItem
import java.io.FileNotFoundException
import java.io.InputStream

/**
 * A [LocalItem] backed by a MediaStore URI. The bytes are opened lazily,
 * only when [open] is called.
 */
class MediaItem(
    override val key: String,
    private val uri: Uri,
    val kind: Kind,
    override val size: Long,
    override val modifiedAt: String,
    override val envelope: Envelope,
    private val resolver: ContentResolver,
) : LocalItem {

    override val sound: Boolean get() = kind == Kind.SOUND

    /**
     * Photos and videos are opened as originals, with their location metadata
     * intact. Sounds are opened as they are.
     */
    override fun open(): InputStream {
        // The original flag keeps location metadata from being redacted. Sounds are opened with
        // the plain URI.
        val target = if (sound) uri else MediaStore.setRequireOriginal(uri)
        // A null stream becomes an exception, so callers always get a stream or an IOException.
        return resolver.openInputStream(target)
            ?: throw FileNotFoundException("$uri gave no stream")
    }
}
