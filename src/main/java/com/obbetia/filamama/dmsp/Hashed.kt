package com.obbetia.filamama.dmsp

/**
 * A local item with its SHA-256 and byte length.
 */
internal data class Hashed(val item: LocalItem, val sha256: String, val length: Long)
