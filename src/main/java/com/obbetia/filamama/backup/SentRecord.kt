package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.OnPhone
import com.obbetia.filamama.dmsp.SentItem
import com.obbetia.filamama.dmsp.seed
import kotlinx.serialization.Serializable

/** What was backed up, for one device. */
@Serializable
data class SentRecord(
    val deviceId: String? = null,
    val items: Map<String, SentItem>? = null,
    /** The freeing underway. */
    val freeing: Freeing? = null,
    /** What was freed, by key. */
    val freed: Map<String, Long> = emptyMap(),
) {
  /**
   * A record held for another device counts as none.
   */
  fun of(device: String): Map<String, SentItem>? = items.takeIf { deviceId == device }

  /** This device's record: the one it had, or one opened here. */
  fun starting(
      device: String,
      marked: Boolean,
      phone: Map<String, OnPhone>?,
      changed: Set<String>,
  ): SentRecord? {
    // Kept whole, with freeing and freed, once this device owns it.
    if (of(device) != null) return this
    if (!marked) return SentRecord(device, emptyMap())
    // A missing phone listing yields null, not an empty record.
    val source = phone ?: return null // no source, no record
    return SentRecord(device, seed(source, changed))
  }
}
