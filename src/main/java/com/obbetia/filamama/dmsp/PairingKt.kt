@file:JvmName("PairingKt")

package com.obbetia.filamama.dmsp

/**
 * The port assumed when a typed address names none.
 */
const val DEFAULT_PORT = 5400
