package com.obbetia.filamama.dmsp

/** The descriptor attached to a file that is on the device. */
data class OnPhone(
    /** The folder, or null when there is none. */
    val folder: String?,
    val favorite: Boolean,
    val size: Long,
    val modifiedAt: String,
    val sound: Boolean = false,
)
