package com.obbetia.filamama.dmsp

import java.security.MessageDigest

/**
 * An application's icon: PNG or WebP, at most 65536 bytes.
 */
class AppIcon(val bytes: ByteArray, val type: String) {
    /** SHA-256 of [bytes], in hex. */
    val sha256: String

    init {
        require(type == "image/png" || type == "image/webp") { "An icon is PNG or WebP" }
        // Both bounds are inclusive: an empty icon is refused, and one of exactly 65536 bytes
        // passes.
        require(bytes.size in 1..MAX_ICON_BYTES) { "An icon is at most 65536 bytes" }
        sha256 = MessageDigest.getInstance("SHA-256").digest(bytes).toHex()
    }
}
