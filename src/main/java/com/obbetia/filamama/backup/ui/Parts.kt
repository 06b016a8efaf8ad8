/*
 * Small building blocks shared by the app's screens: the top bar, headline, icon badge, tinted
 * panel and link row, plus helpers that turn epoch millis into words. rememberNow gives a clock
 * that ticks once a minute, and relative and dayName take that value as their now, so a screen
 * that reads it recomposes its times each minute. rememberPermissions and rememberUpdateInstaller
 * keep one object or lambda per context across recompositions. The permission state is read again
 * at every resume, so a change made in system settings shows once the user comes back.
 */
package com.obbetia.filamama.backup.ui

import android.text.format.DateUtils
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.LifecycleResumeEffect
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.Updates
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** The bar above the tabs; the Backup tab carries the brand tile beside its title. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TopBar(title: String, isBackupTab: Boolean) {
    // The navigation slot stays empty on other tabs, so only the Backup tab shows the tile, and
    // the tile is decorative, with no content description.
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            if (isBackupTab) Image(
                painterResource(R.drawable.brand_tile),
                contentDescription = null,
                modifier = Modifier.padding(start = gutter).size(32.dp),
            )
        },
    )
}

/** A screen's headline. */
@Composable
fun Moment(text: String) {
    Text(text, style = MaterialTheme.typography.headlineMedium)
}

/** An icon on a round tinted ground. */
@Composable
fun Badge(@DrawableRes icon: Int, content: Color, container: Color) {
    // The 56.dp circle is both the size and the ground; the icon keeps its own size and is centred
    // in it.
    Box(Modifier.size(56.dp).background(container, CircleShape), contentAlignment = Alignment.Center) {
        Icon(painterResource(icon), contentDescription = null, tint = content)
    }
}

/** A rounded, tinted block that stacks its content. */
@Composable
fun Panel(
    color: Color = MaterialTheme.colorScheme.surfaceContainerHigh,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Surface takes the colour and the 16.dp corners, while the inner Column adds 16.dp of padding
    // and a 12.dp gap between the caller's items.
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), color = color) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = content)
    }
}

/** A row that leads somewhere: icon, title, body and a chevron. */
@Composable
fun LinkRow(
    title: String,
    body: String,
    @DrawableRes iconRes: Int,
    enabled: Boolean = true,
    maxLines: Int,
    onClick: () -> Unit,
) {
    // With enabled false the row ignores taps but still draws as usual; the body is cut to
    // maxLines and ends in an ellipsis.
    ListItem(
        headlineContent = { Text(title) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        supportingContent = { Text(body, maxLines = maxLines, overflow = TextOverflow.Ellipsis) },
        leadingContent = { Icon(painterResource(iconRes), contentDescription = null) },
        trailingContent = { Icon(painterResource(R.drawable.ic_chevron_right), contentDescription = null) },
    )
}

/** The time now, in epoch millis, moving on every minute. */
@Composable
fun rememberNow(): Long {
    // remember keeps the value across recompositions, and writing it recomposes every reader,
    // which is how the minute tick reaches relative and dayName.
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Keyed on Unit, the loop starts once when this enters composition and is cancelled when it
    // leaves. Ticks fall one minute after each other from that start, not on the wall clock's
    // minute.
    LaunchedEffect(Unit) {
        while (true) {
            delay(DateUtils.MINUTE_IN_MILLIS)
            now = System.currentTimeMillis()
        }
    }
    return now
}

/** How long ago [at] was, seen from [now]. */
@Composable
fun relative(at: Long, now: Long): String =
    if (now - at < DateUtils.MINUTE_IN_MILLIS) stringResource(R.string.just_now)
    else DateUtils.getRelativeTimeSpanString(at, now, DateUtils.MINUTE_IN_MILLIS).toString()

/** The local day of [at]: today, yesterday, or its date. */
@Composable
fun dayName(at: Long, now: Long): String {
    // Both instants become local dates in the system zone before they are compared. So at 23:50
    // and now at 00:10 the next day gives yesterday, though only twenty minutes apart.
    val zone = ZoneId.systemDefault()
    val day = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
    return when (day) {
        today -> stringResource(R.string.activity_today)
        today.minusDays(1) -> stringResource(R.string.activity_yesterday)
        else -> DateUtils.formatDateTime(LocalContext.current, at, DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_SHOW_DATE)
    }
}

/** The permissions, read again each time the screen comes back. */
@Composable
fun rememberPermissions(): PermissionState {
    // One PermissionState per context. LifecycleResumeEffect calls recheck on every resume, such
    // as returning from the settings screens opened elsewhere; the pause block has nothing to
    // undo.
    val context = LocalContext.current
    val state = remember(context) { PermissionState(context) }
    LifecycleResumeEffect(state) {
        state.recheck()
        onPauseOrDispose { }
    }
    return state
}

/** Installs the update, or first opens the screen that allows Filamama to install. */
@Composable
fun rememberUpdateInstaller(model: AppViewModel): () -> Unit {
    // The lambda is kept per model and context. When installing isn't yet allowed, a tap only
    // opens the allow screen and installs nothing, so the user taps again after coming back.
    val context = LocalContext.current
    return remember(model, context) {
        {
            if (!Updates.canInstall(context)) context.startActivity(Updates.allowRequest(context))
            else model.installUpdate()
        }
    }
}
