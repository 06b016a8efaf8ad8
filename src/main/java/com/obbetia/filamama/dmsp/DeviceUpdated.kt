/*
 * Wraps one DeviceAnswer in a serializable object under the field device.
 */
package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

@Serializable
data class DeviceUpdated(
    val device: DeviceAnswer
)
