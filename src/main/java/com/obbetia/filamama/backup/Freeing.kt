package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

/**
 * What went to the bin, and when.
 */
@Serializable
data class Freeing(val keys: Set<String>, val at: Long)
