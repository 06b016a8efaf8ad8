package com.obbetia.filamama.backup.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.obbetia.filamama.backup.BackupFace

/** A failure's text: its known wording, when [code] has one, handed to [BackupFace] with the [detail]. */
@Composable
internal fun failureText(detail: String?, code: String?): String = BackupFace.failureText(
    BackupFace.knownFailure(code)?.let { stringResource(it) }, detail, code
)
