/*
 * Serializable container that carries a list of ChangeResult entries as one object.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class ChangeAnswers(
    val results: List<ChangeResult>,
)
