/*
 * Describes the changes a client can request: an item update, or creating, moving or deleting a
 * folder. Each variant reports through needs the capability it requires; item updates need OFFLOAD
 * only when offloaded, and folder changes always need FOLDER_OPS.
 */
package com.obbetia.filamama.dmsp

sealed interface Change {
    data class Item(
        val key: String,
        val favorite: Boolean? = null,
        val filed: Filed? = null,
        val deleted: Boolean = false,
        val offloaded: Boolean = false,
    ) : Change {
        /**
         * Construction throws IllegalArgumentException when an item is both deleted and offloaded.
         */
        init {
            require(!(deleted && offloaded)) {
                "$key is both deleted and offloaded: an item freed to save " +
                    "space is offloaded, never deleted"
            }
        }

        override val needs: String?
            get() = if (offloaded) OFFLOAD else null
    }

    data class FolderCreate(val folder: String) : Change {
        override val needs: String
            get() = FOLDER_OPS
    }

    data class FolderMove(val from: String, val to: String) : Change {
        override val needs: String
            get() = FOLDER_OPS
    }

    data class FolderDelete(val folder: String) : Change {
        override val needs: String
            get() = FOLDER_OPS
    }

    /** Capability this change requires; null when it requires none. */
    val needs: String?
}
