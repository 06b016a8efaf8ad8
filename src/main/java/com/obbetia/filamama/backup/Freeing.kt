package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

/**
 * A freeing order: the keys being freed, and when it started.
 */
@Serializable
data class Freeing(val keys: Set<String>, val at: Long)
