package com.obbetia.filamama.dmsp

/**
 * A protocol error response, with its status, code and detail, and whether it
 * can be retried.
 */
class ProtocolException(
    val status: Int,
    val code: String,
    val detail: String,
    val retryable: Boolean,
) : Exception("$status $code: $detail")
