package com.obbetia.filamama.backup

import android.content.IntentSender

/**
 * What the space freeing is doing.
 */
sealed interface FreeStep {

    /**
     * The resting state; no looking has started.
     */
    data object Idle : FreeStep

    /** Reading what is safe and what it is worth. */
    data object Looking : FreeStep

    /** Nothing to offer. */
    data class Nothing(val keepDays: Int) : FreeStep

    /** There is something to offer, and the user has not said yet. */
    data class Offer(val selection: Selection, val keepDays: Int) : FreeStep

    /** Waiting on the user to accept the request to move the selection to the bin. */
    data class Trash(val request: IntentSender, val selection: Selection) : FreeStep

    /** Accepted, and being recorded. */
    data object Telling : FreeStep

    /**
     * bytes is a Long, like Held.size, so a sum of many file sizes cannot overflow an Int.
     */
    data class Done(val count: Int, val bytes: Long) : FreeStep

    /** Freeing went wrong, with what to show. */
    data class Failed(val message: String) : FreeStep

    /** Freeing cannot be done here. */
    data object Unavailable : FreeStep
}
