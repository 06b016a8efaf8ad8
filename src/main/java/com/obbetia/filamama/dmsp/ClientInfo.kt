package com.obbetia.filamama.dmsp

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * packageName is serialized as "package"; a missing iconSha256 decodes to null, and == still
 * compares it, unlike sameAppAs.
 */
@Serializable
data class ClientInfo(
    @SerialName("package") val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val name: String,
    val publisher: String,
    val iconSha256: String? = null,
) {
    /**
     * Two clients refer to the same app iff all fields except iconSha256 match.
     * iconSha256 is ignored in the comparison.
     */
    fun sameAppAs(other: ClientInfo): Boolean =
        copy(iconSha256 = null) == other.copy(iconSha256 = null)
}
