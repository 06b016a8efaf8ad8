package com.obbetia.filamama.backup

/**
 * What a backed-up item is.
 */
enum class Kind {
    PHOTO,
    VIDEO,
    SOUND,
}
