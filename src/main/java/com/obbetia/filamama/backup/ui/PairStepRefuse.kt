package com.obbetia.filamama.backup.ui

import com.obbetia.filamama.backup.AppViewModel

/* The pairing step's refusal: a reference to the view model's refuse(). */
internal fun PairStepRefuse(vm: AppViewModel): () -> Unit = vm::refuse
