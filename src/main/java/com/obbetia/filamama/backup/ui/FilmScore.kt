package com.obbetia.filamama.backup.ui

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.Easing

/** The film's choreography: when each beat's copy appears and leaves, and how it moves. */
internal object FilmScore {
    /** The film's length in seconds. */
    const val DURATION = 22f
    const val WIDTH = 1080f
    /** The ease a beat's copy leaves with. */
    private val Out = SiteEaseOut
    /** The ease a beat's copy arrives with. */
    private val Expo = CubicBezierEasing(0.16f, 1f, 0.30f, 1f)
    /** Each beat's appear and leave times in seconds; the last beat never leaves. */
    val COPY = listOf<Pair<Float, Float?>>(
        0.9f to 4.4f, 4.85f to 9.4f, 9.85f to 13.9f, 14.35f to 18.4f, 18.85f to null,
    )

    /** [y] is the vertical offset from the resting line, [alpha] the opacity. */
    data class Layer(val y: Float = 0f, val alpha: Float = 1f)

    fun copy(beat: Int, line: Int, t: Float): Layer {
        val (appears, leaves) = COPY[beat]
        // A second line arrives 0.12 s after the first and leaves 0.06 s after it.
        val glide = if (line == 0) 0f else 0.12f
        val shown = easedProgress(t, appears + glide, 1.1f, Expo)
        val away = leaves?.let { easedProgress(t, it + glide * 0.5f, 0.3f, Out) } ?: 0f
        return Layer(mix(22f, 0f, shown) - 16f * away, shown * (1f - away))
    }

    /** Eased progress of [t] through [start]..[start] + [length], clamped to 0..1. */
    private fun easedProgress(t: Float, start: Float, length: Float, easing: Easing): Float = easing.transform(((t - start) / length).coerceIn(0f, 1f))

    private fun mix(a: Float, b: Float, k: Float): Float = a + (b - a) * k
}
