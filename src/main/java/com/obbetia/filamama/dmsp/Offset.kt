package com.obbetia.filamama.dmsp

/**
 * Private at top level, so only code in this file builds or reads it.
 */
private data class Offset(val offset: Long, val complete: Boolean)
