package com.obbetia.filamama.dmsp

import kotlinx.serialization.Serializable

/** The backup settings of a session; missing limits take their defaults. */
@Serializable
data class SessionBackup(val limits: Limits = Limits())
