package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.TextAutoSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.times
import com.obbetia.filamama.backup.R

/* The welcome film's words. Each beat is a title line then a body line; every line fades and
 *  moves as FilmScore says for the current time. */

/* Google Sans Flex Medium for the title line, Inter Regular for the body. */
val Display = FontFamily(Font(R.font.google_sans_flex_medium, weight = FontWeight.Medium))
val Sans = FontFamily(Font(R.font.inter_regular, weight = FontWeight.Normal))

val WordsColor = Color(0xFFF5F3EE)
/**
 * Trim.None keeps the line-height padding above the first line and below the last.
 */
val Leading = LineHeightStyle(alignment = LineHeightStyle.Alignment.Center, trim = LineHeightStyle.Trim.None)

/* The beats: title and body string resources. */
private val BEATS = listOf(
    R.string.film_1_title to R.string.film_1_body,
    R.string.film_2_title to R.string.film_2_body,
    R.string.film_3_title to R.string.film_3_body,
    R.string.film_4_title to R.string.film_4_body,
    R.string.film_5_title to R.string.film_5_body,
)

/* The welcome film's words joined into one description. */
@Composable
fun filmDescription(): String = buildList {
    add(stringResource(R.string.welcome_film))
    // Each beat adds "title body", and all entries are joined by single spaces.
    BEATS.forEach { (title, body) -> add("${stringResource(title)} ${stringResource(body)}") }
}.joinToString(" ")

@Composable
fun FilmWords(t: () -> Float, modifier: Modifier = Modifier) {
    // The timing comes from one function (FilmScore).
    // Semantics are cleared.
    BoxWithConstraints(modifier.clearAndSetSemantics { }) {
        // The layout is set on a 1080-wide canvas, scaled to the box width.
        val unit = maxWidth / FilmScore.WIDTH
        val density = LocalDensity.current
        // translationY is in pixels, so px converts one canvas unit to pixels: with unit ≈ 0.333dp
        // at density 3, px is 1.0.
        val px = with(density) { unit.toPx() }
        // The styles are rebuilt only when the scale or density changes.
        val type = remember(unit, density) { FilmType(unit, density) }
        BEATS.forEachIndexed { beat, (title, body) ->
            // Every beat gets the same offset inside the box, so all five lie stacked; only the
            // score's alpha and y tell them apart.
            Column(
                Modifier
                    .offset(x = 64f * unit, y = 190f * unit)
                    .width(952f * unit),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Index 0 is the title and 1 the body; that index is what FilmScore receives as
                // the line.
                listOf(title to type.headline, body to type.lead).forEachIndexed { lineIndex, line ->
                    /* the gap between title and body */
                    if (lineIndex == 1) Spacer(Modifier.height(30f * unit))
                    val text: String = stringResource(line.first)
                    val beatStyle = line.second

                    /* The score: y and alpha come from FilmScore at time `t`; y is in canvas
                     *  units, scaled to pixels for graphicsLayer. */
                    val position: GraphicsLayerScope.() -> Unit = remember(beat, lineIndex, t, px) {
                        {
                            // t() is read inside the layer block, so a new time re-runs only this
                            // block, without recomposing or relaying out the text.
                            val s = FilmScore.copy(beat, lineIndex, t())
                            translationY = s.y * px
                            alpha = s.alpha
                        }
                    }

                    BasicText(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer(position),
                        style = beatStyle,
                        maxLines = 2,
                        /* If the line outruns the width, it shrinks down to 70% of its size
                         *  instead of clipping. */
                        autoSize = TextAutoSize.StepBased(
                            minFontSize = beatStyle.fontSize * 0.7f,
                            maxFontSize = beatStyle.fontSize,
                        ),
                    )
                }
            }
        }
    }
}
