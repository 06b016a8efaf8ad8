package com.obbetia.filamama.dmsp

/**
 * A progress event: the current [phase], [done] out of [total] items, and
 * [bytesSent] out of [bytesTotal] bytes.
 */
data class Progress(
    val phase: Phase,
    val done: Int,
    val total: Int,
    val bytesSent: Long,
    val bytesTotal: Long = 0,
)
