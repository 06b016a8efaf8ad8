package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/**
 * hardwareId and client default to null, so input without them still decodes.
 */
@Serializable
data class RegisterRequest(
    val code: String,
    val name: String,
    val platform: String,
    val hardwareId: String? = null,
    val client: ClientInfo? = null,
) {
    // Leaves out the code and the hardware id.
    override fun toString(): String {
        return "RegisterRequest(name=$name, platform=$platform, client=$client)"
    }
}
