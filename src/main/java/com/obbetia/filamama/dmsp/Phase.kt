/*
 * Defines two phase values, CHECKING and BACKING_UP, with no other data or behavior.
 */
package com.obbetia.filamama.dmsp

enum class Phase { CHECKING, BACKING_UP }
