package com.obbetia.filamama.backup.ui

import androidx.compose.ui.graphics.Color

/** Colors outside the Material color scheme, shared by the screen and its dialog. */
internal class ExtraColors(val done: Color, val doneContainer: Color, val dialog: Color)
