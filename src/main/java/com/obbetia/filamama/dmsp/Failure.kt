package com.obbetia.filamama.dmsp

/**
 * A failure for one [key], with its error [code] and [message].
 */
data class Failure(val key: String, val code: String, val message: String)
