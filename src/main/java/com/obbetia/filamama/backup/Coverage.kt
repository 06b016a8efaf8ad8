/*
 * Serializable pair of integer counts, held and inFilamama, with no check relating them.
 */
package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

@Serializable
data class Coverage(
    val held: Int,
    val inFilamama: Int,
)
