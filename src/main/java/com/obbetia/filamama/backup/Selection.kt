package com.obbetia.filamama.backup

/** The files chosen to be freed, with their total size; [more] means some were left for a later run. */
data class Selection(val items: List<Held>, val bytes: Long, val more: Boolean) {
  /**
   * One key per item, in item order; duplicates are kept.
   */
  val keys: List<String> get() = items.map { it.key }
}
