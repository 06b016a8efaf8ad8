package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

/**
 * What may be sent while the connection is metered.
 *
 * This setting only ever holds something back; on an unmetered connection it has no effect.
 */
@Serializable
enum class MobileData {
    /** Hold every backup for an unmetered connection. */
    NOTHING,

    /** Send photos only. */
    PHOTOS,

    /**
     * Must stay last, because sendsMoreThan compares by declaration order. It holds nothing back
     * even when the connection is metered.
     */
    EVERYTHING;

    /** Compares by declaration order: [NOTHING] sends least, [EVERYTHING] most. */
    fun sendsMoreThan(other: MobileData): Boolean = ordinal > other.ordinal

    /**
     * Whether the connection being metered holds a [kind] item back.
     *
     * When it is not metered, nothing is held.
     */
    fun holdsBack(kind: Kind?, metered: Boolean) =
        metered && when (this) {
            NOTHING -> true
            // On a metered connection only PHOTO items pass. Every other kind waits for an
            // unmetered connection.
            PHOTOS -> kind != Kind.PHOTO
            EVERYTHING -> false
        }
}
