/*
 * Defines three constants whose ordinals follow declaration order: KNOWN 0, LINKED 1, COMMITTED 2.
 */
package com.obbetia.filamama.dmsp

enum class Answered { KNOWN, LINKED, COMMITTED }
