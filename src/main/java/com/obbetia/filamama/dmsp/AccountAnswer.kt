/*
 * Carries one display name as a kotlinx-serializable value, with data-class equality and copy.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class AccountAnswer(val displayName: String)
