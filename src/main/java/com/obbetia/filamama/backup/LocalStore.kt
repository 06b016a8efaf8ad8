package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.JsonFileStore

import java.io.File

private const val RUNS_KEPT = 50

/** Held back instead of sent — same for a photo or a video, so one rule reads both halves.
 * Both the choice and the metered state are asked again on every call. */
fun heldForWifi(choice: () -> MobileData, metered: () -> Boolean): (Kind?) -> Boolean =
    { choice().holdsBack(it, metered()) }

/** Nothing failed — done, already up to date, or only waiting for Wi-Fi. */
val Outcome?.caughtUp: Boolean
    get() = this == Outcome.DONE ||
        this == Outcome.UP_TO_DATE ||
        this == Outcome.WAITING_FOR_WIFI

/** [Outcome.FULL] when the quota refused and nothing was committed, otherwise "some failed". */
fun failedSome(quotaRefused: Boolean, committed: Int): Outcome =
    if (quotaRefused && committed == 0) Outcome.FULL else Outcome.SOME_FAILED

/** JSON store of the local state in [file], starting from an empty [LocalState]. */
internal fun localStore(file: File): JsonFileStore<LocalState> = JsonFileStore(file, LocalState.serializer()) { LocalState() }

/**
 * Public, unlike RUNS_KEPT, so it can be read outside this file.
 */
const val FAILED_KEPT = 100
