package com.obbetia.filamama.dmsp

/**
 * No address of the server answered: every origin was tried. The message names the
 * tried origins and the first cause.
 */
class ServerUnreachableException(val origins: List<String>, val causes: List<Throwable>) : Exception(
    when {
        origins.isEmpty() -> "No address of the server was given"
        else -> {
            val tried = origins.joinToString()
            // Only the first cause is named, by its message or else its class name.
            val why = causes.firstOrNull()?.let { " (${it.message ?: it::class.simpleName})" }.orEmpty()
            "No address of the server answered: $tried$why"
        }
    },
)
