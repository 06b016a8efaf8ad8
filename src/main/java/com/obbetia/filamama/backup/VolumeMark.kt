/*
 * A serializable record pairing a version string with a generation count.
 */
package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

@Serializable data class VolumeMark(val version: String, val generation: Long)
