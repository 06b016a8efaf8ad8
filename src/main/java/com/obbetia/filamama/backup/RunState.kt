package com.obbetia.filamama.backup

/** Whether a backup is idle, waiting or running. */
enum class RunState { IDLE, WAITING, RUNNING }
