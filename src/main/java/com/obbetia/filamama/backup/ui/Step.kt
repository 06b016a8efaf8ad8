/*
 * Three steps in a fixed declaration order, which sets their ordinals.
 */
package com.obbetia.filamama.backup.ui

enum class Step { PAIR, PHOTOS, SLEEP }
