package com.obbetia.filamama.dmsp

/**
 * A planned sync: the changes to send, the ids returned and the ids forgotten.
 */
data class Plan(
    val changes: List<Change>,
    val returned: Set<String>,
    val forgotten: Set<String>,
)
