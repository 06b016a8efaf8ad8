/*
 * Serializable error payload; missing keys default to code unexpected, an empty message and not
 * retryable.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class ErrorBody(
    val code: String = "unexpected",
    val message: String = "",
    val retryable: Boolean = false,
)
