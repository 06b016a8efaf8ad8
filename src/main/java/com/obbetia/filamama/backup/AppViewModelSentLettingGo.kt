package com.obbetia.filamama.backup

/** Applies [lettingGo] for these keys to the sent record. */
internal suspend fun AppViewModel.sentLettingGo(keys: List<String>): SentRecord = app.sent.update { it.lettingGo(keys) }
