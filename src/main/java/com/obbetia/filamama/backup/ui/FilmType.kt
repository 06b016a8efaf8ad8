/*
 * Builds the text styles for the film's copy: a medium-weight headline and a lighter-weight lead,
 * both centered and broken as headings. Each size is given in film pixels and turned into sp
 * through the unit and the density.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.em

/** Text styles for the film's copy, sized in film pixels scaled by [unit]. */
internal class FilmType(private val unit: Dp, private val density: Density) {
    val headline = TextStyle(color = WordsColor, fontSize = 112f.size(), fontWeight = FontWeight.Medium, fontFamily = Display, letterSpacing = (-0.025).em, textAlign = TextAlign.Center, lineHeight = 1.04.em, lineHeightStyle = Leading, lineBreak = LineBreak.Heading)
    /**
     * The lead uses the same color as the headline, at 72% opacity.
     */
    val lead = TextStyle(color = WordsColor.copy(alpha = 0.72f), fontSize = 52f.size(), fontWeight = FontWeight.Normal, fontFamily = Sans, letterSpacing = (-0.01).em, textAlign = TextAlign.Center, lineHeight = 1.38.em, lineHeightStyle = Leading, lineBreak = LineBreak.Heading)

    /**
     * Multiplies the unit by the film-pixel size and converts the result to sp. For example, 112
     * at a unit of 0.5dp gives 56dp before the conversion.
     */
    private fun Float.size(): TextUnit = with(density) { (unit * this@size).toSp() }
}
