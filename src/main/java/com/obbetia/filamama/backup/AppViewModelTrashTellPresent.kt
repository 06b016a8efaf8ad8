package com.obbetia.filamama.backup

/** Passes these keys on to [tellPresent]. */
internal suspend fun AppViewModel.trashTellPresent(keys: List<String>) = tellPresent(keys)
