/*
 * Lists the reasons a backup can end, serializable so the reason can be stored or passed on.
 */
package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

/** Why a backup ended. */
@Serializable
enum class Outcome {
    DONE,

    UP_TO_DATE,

    SOME_FAILED,

    NOT_HOME,

    OTHER_SERVER,

    REMOVED,

    NO_PERMISSION,

    CONNECTION_LOST,

    FAILED,

    STOPPED,

    FULL,

    WAITING_FOR_WIFI,
}
