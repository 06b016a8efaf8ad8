package com.obbetia.filamama.dmsp

/**
 * Internal, so the uploads in [Backup] build and read it.
 */
internal data class Offset(val offset: Long, val complete: Boolean)
