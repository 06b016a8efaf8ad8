package com.obbetia.filamama.dmsp

import java.io.IOException

/**
 * The server at [origin] presented a key ([presented]) other than the paired server's.
 */
class PinMismatchException(val origin: String, val presented: String) :
    IOException("$origin presented key $presented, which is not the paired server's")
