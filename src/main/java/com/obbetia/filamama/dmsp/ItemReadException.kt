package com.obbetia.filamama.dmsp

import java.io.IOException

/**
 * The local item with [key] couldn't be read.
 */
class ItemReadException(val key: String, cause: Throwable) :
    IOException("$key could not be read: ${cause.message}", cause)
