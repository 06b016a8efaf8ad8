package com.obbetia.filamama.dmsp

/**
 * Thrown when the server does not support the given [feature].
 */
class FeatureMissingException(val feature: String) :
    Exception("The server does not take $feature")
