/*
 * Sets the app's Material 3 look: one side margin, a typography that swaps font families, and
 * colour schemes that follow the system's dark setting. FilamamaTheme provides ExtraColors through
 * a composition local before MaterialTheme wraps the content. Code reads those colours through
 * MaterialTheme.extra, so anything that uses them must sit inside FilamamaTheme.
 */
package com.obbetia.filamama.backup.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.obbetia.filamama.backup.R

/** The side margin of every screen. */
val gutter = 16.dp

/** Newsreader Medium for headlines; titles take [Display], the rest [Sans]. */
private val Serif = FontFamily(Font(R.font.newsreader_medium, weight = FontWeight.Medium))

/**
 * The default Typography keeps its sizes and weights; only the font family changes by group:
 * display and headline take Serif, title takes Display, body and label take Sans.
 */
private val Type = Typography().run {
    copy(
        displayLarge = displayLarge.copy(fontFamily = Serif),
        displayMedium = displayMedium.copy(fontFamily = Serif),
        displaySmall = displaySmall.copy(fontFamily = Serif),
        headlineLarge = headlineLarge.copy(fontFamily = Serif),
        headlineMedium = headlineMedium.copy(fontFamily = Serif),
        headlineSmall = headlineSmall.copy(fontFamily = Serif),
        titleLarge = titleLarge.copy(fontFamily = Display),
        titleMedium = titleMedium.copy(fontFamily = Display),
        titleSmall = titleSmall.copy(fontFamily = Display),
        bodyLarge = bodyLarge.copy(fontFamily = Sans),
        bodyMedium = bodyMedium.copy(fontFamily = Sans),
        bodySmall = bodySmall.copy(fontFamily = Sans),
        labelLarge = labelLarge.copy(fontFamily = Sans),
        labelMedium = labelMedium.copy(fontFamily = Sans),
        labelSmall = labelSmall.copy(fontFamily = Sans),
    )
}

/**
 * No default exists: reading the local outside FilamamaTheme fails with this message rather than
 * drawing unthemed colours.
 */
private val LocalExtraColors = staticCompositionLocalOf<ExtraColors> { error("No FilamamaTheme") }

/** The colors outside the scheme, as [FilamamaTheme] provides them. */
internal val MaterialTheme.extra: ExtraColors
    /**
     * ReadOnlyComposable fits because the getter only reads the composition local.
     */
    @Composable @ReadOnlyComposable get() = LocalExtraColors.current

/** Material 3 on the window's background, light or dark as the system is. */
@Composable
fun FilamamaTheme(content: @Composable () -> Unit) {
    val dark = isSystemInDarkTheme()
    val window = colorResource(R.color.window_background)
    // Background and surface both become the window colour, so screens and surfaces blend with the
    // window behind them.
    val scheme = (if (dark) darkColorScheme() else lightColorScheme()).copy(background = window, surface = window)
    // The third value passed to ExtraColors is the window colour too, in both the dark and light
    // branches.
    val extra = if (dark) ExtraColors(Color(0xFF7DD89A), Color(0xFF1D3B27), window)
    else ExtraColors(Color(0xFF1E7A3E), Color(0xFFD4F2DC), window)
    CompositionLocalProvider(LocalExtraColors provides extra) {
        MaterialTheme(colorScheme = scheme, typography = Type, content = content)
    }
}
