package com.obbetia.filamama.dmsp

import java.io.IOException

/**
 * Writing the downloaded APK to disk failed.
 */
class AppWriteException(cause: IOException) :
    Exception("The APK could not be written: ${cause.message}", cause)
