package com.obbetia.filamama.dmsp

import java.io.File
import java.io.IOException

/**
 * Writing a state file to disk failed.
 */
class StateWriteException(file: File, cause: IOException) :
    Exception("$file could not be written: ${cause.message}", cause)
