package com.obbetia.filamama.dmsp

/**
 * What filing one local item produced, with an optional [folder].
 */
data class Filed(val folder: String?)
