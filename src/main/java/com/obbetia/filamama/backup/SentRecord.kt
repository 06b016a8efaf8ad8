package com.obbetia.filamama.backup

import com.obbetia.filamama.dmsp.OnPhone
import com.obbetia.filamama.dmsp.SentItem
import com.obbetia.filamama.dmsp.seed
import kotlinx.serialization.Serializable

/** Ce qui a été sauvegardé, pour un appareil. */
@Serializable
data class SentRecord(
    val deviceId: String? = null,
    val items: Map<String, SentItem>? = null,
    /** Libération en cours. */
    val freeing: Freeing? = null,
    /** Ce qui a été libéré, par clé. */
    val freed: Map<String, Long> = emptyMap(),
) {
  /**
   * A record held for another device counts as none.
   */
  fun of(device: String): Map<String, SentItem>? = items.takeIf { deviceId == device }

  /** Le dossier de cet appareil : celui qu'il avait, ou celui qu'on ouvre ici. */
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
    val source = phone ?: return null // pas d'origine, pas de double
    return SentRecord(device, seed(source, changed))
  }
}
