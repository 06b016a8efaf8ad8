package com.obbetia.filamama.backup.ui

import com.obbetia.filamama.backup.AppViewModel

/* The sleep step's end: a reference to the view model's finishOnboarding(). */
internal fun SleepStepFinish(vm: AppViewModel): () -> Unit = vm::finishOnboarding
