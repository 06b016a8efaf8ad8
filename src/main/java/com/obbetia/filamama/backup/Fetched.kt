/*
 * Three plain constants with no data, whose ordinals follow declaration order.
 */
package com.obbetia.filamama.backup

enum class Fetched { OFFERED, REFUSED, RETRIED }
