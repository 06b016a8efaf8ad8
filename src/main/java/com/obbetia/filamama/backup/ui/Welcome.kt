package com.obbetia.filamama.backup.ui

import android.animation.ValueAnimator
import android.view.TextureView
import androidx.activity.compose.LocalActivity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbetia.filamama.backup.R

/** Width / height of the onboarding video (portrait 9:16). */
private const val FILM_RATIO = 9f / 16f

private val Night      = Color(0xFF06060A) // near-black — backdrop + scrims
private val AmberTop   = Color(0xFFF9BC70)
private val AmberBottom = Color(0xFFEE9C4B)
private val Ink        = Color(0xFF1B1208) // warm dark, for primary ink

/** The site's ease-out curve. */
val SiteEaseOut = CubicBezierEasing(0.23f, 1f, 0.32f, 1f)

/**
 * Welcome splash: the backdrop fades from the theme background to [Night]
 * while the onboarding film and the start button fade in below the status bar.
 */
@Composable
fun Welcome(onStart: () -> Unit) {
    // Read during composition because drawBehind cannot read the theme.
    val backdrop = MaterialTheme.colorScheme.background

    // 0 = theme background, 1 = solid Night; also drives the fade-in of the
    // film and the button.
    val night = remember { Animatable(0f) }
    LaunchedEffect(Unit) {
        // With animator scale off, snap to 1 so the film and button, which use this value as
        // alpha, are still visible.
        if (ValueAnimator.areAnimatorsEnabled()) night.animateTo(1f, tween(600, easing = SiteEaseOut))
        else night.snapTo(1f)
    }

    NightBars()

    Column(
        modifier              = Modifier
            .fillMaxSize()
            .drawBehind { drawRect(lerp(backdrop, Night, night.value)) },
        verticalArrangement   = Arrangement.Top,
        horizontalAlignment   = Alignment.Start,
    ) {
        // Film area between the status bar and the button, bottom-aligned.
        BoxWithConstraints(
            modifier         = Modifier
                .weight(1f)
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars),
            contentAlignment = Alignment.BottomCenter,
        ) {
            // Too short for the full width: the frame is height-capped and
            // narrower than the available width, so its sides get scrims too.
            val shortViewport = maxHeight < maxWidth / FILM_RATIO
            // aspectRatio tries the full width first and falls back to the height. With a 360dp
            // width the frame needs 640dp; at a 600dp max height it becomes 337.5dp x 600dp.
            Box(modifier = Modifier.aspectRatio(FILM_RATIO).graphicsLayer { alpha = night.value }) {
                Film(Modifier.fillMaxSize())
                // Top and bottom scrims fade the frame's edges into Night.
                Box(
                    Modifier.align(Alignment.TopCenter).fillMaxWidth().height(40.dp)
                        .background(Brush.verticalGradient(listOf(Night, Color.Transparent))),
                )
                Box(
                    Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(40.dp)
                        .background(Brush.verticalGradient(listOf(Color.Transparent, Night))),
                )
                // Only a height-capped frame leaves bars beside it, so only then do its side edges
                // need fading.
                if (shortViewport) {
                    Box(
                        Modifier.align(Alignment.CenterStart).fillMaxHeight().width(16.dp)
                            .background(Brush.horizontalGradient(listOf(Night, Color.Transparent))),
                    )
                    Box(
                        Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(16.dp)
                            .background(Brush.horizontalGradient(listOf(Color.Transparent, Night))),
                    )
                }
            }
        }

        // Full-width start button, kept clear of the horizontal and bottom
        // safe-drawing insets.
        StartButton(
            onClick  = onStart,
            modifier = Modifier
                .windowInsetsPadding(
                    WindowInsets.safeDrawing
                        .only(WindowInsetsSides.Horizontal + WindowInsetsSides.Bottom),
                )
                .padding(start = gutter, top = 8.dp, end = gutter, bottom = 16.dp)
                .graphicsLayer { alpha = night.value },
        )
    }
}

/**
 * Light system bar icons over the dark splash; the previous appearance is
 * restored when it leaves composition.
 */
@Composable
private fun NightBars() {
    // Without an activity there is no window to adjust, so the bars are left alone.
    val activity = LocalActivity.current ?: return
    val view = LocalView.current
    DisposableEffect(activity, view) {
        val bars = WindowCompat.getInsetsController(activity.window, view)
        // The current appearance is captured before overriding it, so onDispose can restore it.
        val status = bars.isAppearanceLightStatusBars
        val navigation = bars.isAppearanceLightNavigationBars
        bars.isAppearanceLightStatusBars = false
        bars.isAppearanceLightNavigationBars = false
        onDispose {
            bars.isAppearanceLightStatusBars = status
            bars.isAppearanceLightNavigationBars = navigation
        }
    }
}

/**
 * Amber start button: a pill with a vertical gradient and a thin top
 * highlight. It scales down slightly while pressed; the ripple uses [Ink].
 */
@Composable
private fun StartButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // At 0.97 a 360dp wide button draws about 349dp wide while pressed.
    val scale by animateFloatAsState(
        targetValue   = if (pressed) 0.97f else 1f,
        animationSpec = tween(160, easing = SiteEaseOut),
        label         = "press",
    )

    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .graphicsLayer {
                // Scaling in the graphics layer changes only drawing, so the pressed button does
                // not relayout its neighbours.
                scaleX = scale
                scaleY = scale
            }
            .shadow(elevation = 10.dp, shape = CircleShape, ambientColor = AmberBottom, spotColor = AmberBottom)
            .clip(CircleShape)
            .background(Brush.verticalGradient(listOf(AmberTop, AmberBottom)))
            .drawWithContent {
                // Content first so the highlight draws over it, inside the pill clip, which trims
                // the line at the rounded ends.
                drawContent()
                // 1dp top highlight line.
                drawRect(
                    color   = Color.White.copy(alpha = 0.38f),
                    topLeft = Offset.Zero,
                    size    = Size(size.width, 1.dp.toPx()),
                )
            }
            .clickable(
                interactionSource = interactionSource,
                indication        = ripple(color = Ink),
                role              = Role.Button,
                onClick           = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text       = stringResource(R.string.welcome_start),
            modifier   = Modifier.padding(horizontal = 24.dp, vertical = 16.dp),
            color      = Ink,
            fontSize   = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * The onboarding clip with its projector-style captions on top. While
 * animations are enabled and neither player callback has fired, the video
 * plays and the captions follow its clock; otherwise the poster is shown with
 * the captions held at a fixed time.
 */
@Composable
private fun Film(modifier: Modifier) {
    // Read here because filmDescription is composable and cannot be called inside the semantics
    // block.
    val stripDescription = filmDescription()
    Box(
        modifier         = modifier.semantics {
            contentDescription = stripDescription
            // The whole strip is exposed as one image; the poster inside has a null description so
            // it is not announced twice.
            role               = Role.Image
        },
        contentAlignment = Alignment.TopStart,
    ) {
        val context         = LocalContext.current
        // Survives recreation; the player is created starting from this position.
        val position        = rememberSaveable { mutableIntStateOf(0) } // resume point (ms)
        val filmEnded       = rememberSaveable { mutableStateOf(false) }
        // Not saveable, so it starts false again after recreation.
        val showStill       = remember { mutableStateOf(false) }
        // Remembered without keys, so this is decided once per composition: a later change to
        // filmEnded does not switch branches until the screen is recreated, when the saved
        // filmEnded value is read again.
        val reduceMotion    = remember { filmEnded.value || !ValueAnimator.areAnimatorsEnabled() }
        when {
            // When the trailing callback sets showStill, this branch leaves composition, which
            // releases the player and stops its effects and clock loop.
            !reduceMotion && !showStill.value -> {
                // Live: play the clip.
                val film = remember {
                    // position is read only when the player is created; later changes to it do not
                    // seek this instance.
                    FilmPlayer(context, R.raw.onboarding, position.intValue, onEnd = { filmEnded.value = true }) {
                        showStill.value = true
                    }
                }
                DisposableEffect(film) { onDispose { film.release() } }
                // Play while resumed; on pause or dispose, pause and save the
                // position so playback resumes there.
                LifecycleResumeEffect(film) {
                    film.play()
                    onPauseOrDispose {
                        film.pause()
                        // Saving here lets a recreated screen start the new player where this one
                        // stopped.
                        position.intValue = film.position
                    }
                }

                // Playback clock for the captions, in seconds, sampled every
                // frame until the player has finished.
                val clockSeconds = remember { mutableFloatStateOf(position.intValue / 1000f) }
                LaunchedEffect(film) {
                    while (true) {
                        withFrameNanos { clockSeconds.floatValue = film.seconds(it) }
                        // After the player finishes, the last sampled value stays in clockSeconds.
                        if (film.finished) break
                    }
                }

                AndroidView(
                    factory  = { ctx ->
                        // Texture-backed so the layer alpha applies; the player
                        // receives the surface through its listener.
                        TextureView(ctx).apply {
                            // Non-opaque so the graphicsLayer alpha fade shows the backdrop
                            // through the video.
                            isOpaque            = false
                            surfaceTextureListener = film
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
                // Passing a lambda keeps the per-frame read of clockSeconds out of this scope, so
                // Film itself does not recompose every frame.
                FilmWords(t = { clockSeconds.floatValue }, modifier = Modifier.fillMaxSize())
            }
            else -> {
                // Static poster with the captions held at a fixed time.
                Image(
                    painter            = painterResource(R.drawable.onboarding_poster),
                    contentDescription = null,
                    modifier           = Modifier.fillMaxSize(),
                    contentScale       = ContentScale.Fit,
                )
                // With no video clock, the captions stay at the film's end.
                FilmWords(t = { FilmScore.DURATION }, modifier = Modifier.fillMaxSize())
            }
        }
    }
}
