package com.obbetia.filamama.backup

/** Ce qu'un lot envoie ; [more] indique qu'il en reste. */
data class Selection(val items: List<Held>, val bytes: Long, val more: Boolean) {
  /**
   * One key per item, in item order; duplicates are kept.
   */
  val keys: List<String> get() = items.map { it.key }
}
