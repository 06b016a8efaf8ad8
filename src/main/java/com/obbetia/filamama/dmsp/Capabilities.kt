package com.obbetia.filamama.dmsp

/** The limits, quota and features a session was opened with. */
data class Capabilities(val limits: Limits = Limits(), val quota: Quota? = null, val features: List<String> = emptyList())
