package com.obbetia.filamama.backup

import kotlinx.serialization.Serializable

@Serializable
data class Settings(
  val wifiOnly: Boolean = true,
  // What to do once on mobile data. Null = follow wifiOnly: nothing when it's on.
  val mobileData: MobileData? = null,
  val chargingOnly: Boolean = false,

  val homeOnly: Boolean = false,

  // How long to keep the local copy, in days.
  val keepDays: Int = DEFAULT_KEEP_DAYS,
) {
  val onMobileData: MobileData
    get() = mobileData ?: if (wifiOnly) MobileData.NOTHING else MobileData.EVERYTHING

  /**
   * Keeps both fields in step: NOTHING turns wifiOnly on, and any other choice turns it off.
   */
  fun withMobileData(choice: MobileData) = copy(wifiOnly = choice == MobileData.NOTHING, mobileData = choice)
}
