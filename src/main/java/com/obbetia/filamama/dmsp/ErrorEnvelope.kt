/*
 * Wraps a serialized error reply, holding its body under the error field.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
internal data class ErrorEnvelope(val error: ErrorBody)
