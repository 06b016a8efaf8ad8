/*
 * A source, a destination and the set of keys moving between them.
 */
package com.obbetia.filamama.dmsp

data class Move(val from: String, val to: String, val keys: Set<String>)
