/*
 * Bundles a device answer, a token string and an account answer.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * With no defaults, decoding fails unless all three fields are present.
 */
@Serializable
data class RegisterAnswer(
    val device: DeviceAnswer,
    val token: String,
    val account: AccountAnswer,
)
