package com.obbetia.filamama.backup

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** True while the install step is anything but [InstallStep.IDLE]. */
internal fun Flow<InstallStep>.specialFlow(): Flow<Boolean> =
    map { step -> step != InstallStep.IDLE }
