package com.obbetia.filamama.backup

/** Runs [trashedAndTold] for these keys under [oneRunAtATime], updating the
 *  sent store and reporting through [tellOffloaded]. */
internal suspend fun AppViewModel.trashAnswered(keys: List<String>) {
    // Update and report go in as functions that trashedAndTold calls.
    trashedAndTold(
        keys,
        oneRunAtATime,
        app.sent::update,
        this::tellOffloaded,
    )
}
