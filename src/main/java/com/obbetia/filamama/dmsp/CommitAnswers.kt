package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** Batch commit response holding one answer per committed asset. */
@Serializable
data class CommitAnswers(val results: List<CommitAnswer>)
