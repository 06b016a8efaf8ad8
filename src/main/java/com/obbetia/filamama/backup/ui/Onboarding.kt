/*
 * Guides first-run setup: a welcome screen, then pairing with a device, a photo permission request
 * and a background permission request. Onboarding recomputes the current step on each
 * recomposition from the client's device, the permission state and a saved photos flag, and calls
 * the view model's finishOnboarding once no step is left. Every step is drawn inside StepLayout
 * under a StepProgress bar, using the shared PrimaryAction, SecondaryAction and Body pieces.
 * Pairing follows the view model's pairing state, offers a QR scan or a typed address and code,
 * and shows a safety-code dialog while that state is Confirm. The sleep step can also finish
 * onboarding directly, whichever way the user answers.
 */
package com.obbetia.filamama.backup.ui

import android.os.Build
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.DrawableRes
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.obbetia.filamama.backup.AppViewModel
import com.obbetia.filamama.backup.Notifications
import com.obbetia.filamama.backup.PairingStep
import com.obbetia.filamama.backup.Permissions
import com.obbetia.filamama.backup.R
import com.obbetia.filamama.backup.RunState
import com.obbetia.filamama.dmsp.ClientState
import com.obbetia.filamama.dmsp.Phase
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.text.NumberFormat

// Welcome, then the steps still to do: PAIR, PHOTOS, SLEEP.
// A step that is already done is skipped.

@Composable
fun Onboarding(model: AppViewModel, client: ClientState) {
    // The permission fields read below (canRead, onlyPicked, inBackground) decide which of the
    // last two steps still apply.
    val perms = rememberPermissions()

    // Rotation must not send a finished first step back to the start.
    var welcomeAccepted by rememberSaveable { mutableStateOf(false) }
    // Set once the photos request comes back, whatever was granted. The photos step then stays
    // skipped even if access is still limited or denied, so the user is asked only once per saved
    // state.
    var photosAnswered by rememberSaveable { mutableStateOf(false) }

    // The first step not yet done, or null when all are.
    val step = when {
        // The branches are checked in order and the first match wins. An unpaired client always
        // lands on PAIR, even if permissions are also missing.
        client.device == null -> Step.PAIR
        // Limited access (only some photos picked) counts as not done, just like no read access,
        // until the user has answered once.
        !photosAnswered && (!perms.canRead || perms.onlyPicked) -> Step.PHOTOS
        !perms.inBackground -> Step.SLEEP
        else -> null
    }

    // Once no step remains, the onboarding is finished.
    LaunchedEffect(step) {
        // The effect is keyed on step, so it runs on the first composition and again each time the
        // step changes. It calls finishOnboarding only when the step has become null.
        if (step == null) model.finishOnboarding()
    }
    // With no step left, nothing is drawn while the effect above finishes the onboarding.
    step ?: return

    // In the pairing step, system Back returns to the welcome screen.
    val typingPairing = step == Step.PAIR && welcomeAccepted
    // Back is intercepted only while the pairing form is showing. On the welcome screen and on the
    // later steps it falls through to the default handling.
    BackHandler(typingPairing) { welcomeAccepted = false }

    // The crossfade switches on a Boolean, not on the step, so moving between the later steps does
    // not animate. The welcome screen can only appear during PAIR, so a client that is already
    // paired skips it even if welcomeAccepted is still false.
    Crossfade(
        targetState = step == Step.PAIR && !welcomeAccepted,
        animationSpec = tween(300, easing = SiteEaseOut),
        label = "welcome",
    ) { showWelcome ->
        if (showWelcome) {
            Welcome { welcomeAccepted = true }
        } else {
            Column(
                Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
                    // Edge to edge draws under the system bars; keep the step bar
                    // and the buttons clear of them.
                    .windowInsetsPadding(WindowInsets.safeDrawing),
            ) {
                // The bar is numbered from the enum's declaration order, so ordinal 0 is shown as
                // step 1 of Step.entries.size.
                StepProgress(step.ordinal + 1, Step.entries.size)
                when (step) {
                    Step.PAIR -> PairStep(model)
                    Step.PHOTOS -> PhotosStep(model, client) { photosAnswered = true }
                    Step.SLEEP -> SleepStep(model)
                }
            }
        }
    }
}

/**
 * One bar per step, filled up to the current one. The row is announced as a
 * whole through [announcement].
 */
@Composable
private fun StepProgress(current: Int, total: Int) {
    // Read here, in composition, because stringResource cannot be called inside the semantics
    // block. The bars themselves carry no description, so the Row's description stands for the
    // whole group.
    val announcement = stringResource(R.string.onboarding_step, current, total)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = gutter, vertical = 12.dp)
            .semantics { contentDescription = announcement },
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // A bar is filled when its index is below current. For example, current 2 and total 3 fill
        // bars 0 and 1 and leave bar 2 in the empty colour.
        repeat(total) { i ->
            Box(
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp))
                    .background(
                        if (i < current) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.surfaceContainerHighest,
                    ),
            )
        }
    }
}

/** A step's scrolling content, its actions fixed below it. */
@Composable
private fun StepLayout(
    actions: @Composable ColumnScope.() -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The weighted inner column takes the height the actions leave free and scrolls on its own.
    // Long content therefore never pushes the buttons off screen.
    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(start = gutter, top = 24.dp, end = gutter, bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            content = content,
        )
        // Actions take only their natural height at the bottom, spaced more tightly than the
        // content above them.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(start = gutter, end = gutter, bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            content = actions,
        )
    }
}

/**
 * A full-width filled button at least 48dp tall. When an icon is given, it is drawn decorative (no
 * description) before the text, since the text already labels the button.
 */
@Composable
private fun PrimaryAction(
    text: String,
    enabled: Boolean = true,
    @DrawableRes icon: Int? = null,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
    ) {
        if (icon != null) {
            Icon(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
            )
            Spacer(Modifier.width(8.dp))
        }
        Text(text)
    }
}

/**
 * The text-button counterpart of PrimaryAction, with the same width and minimum height so both
 * actions line up.
 */
@Composable
private fun SecondaryAction(
    text: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp),
        enabled = enabled,
    ) { Text(text) }
}

/** Body text of a step. */
@Composable
private fun Body(text: String) {
    // Muted colour and bodyLarge style keep body copy below the step title in emphasis.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

// ─── Pairing ──────────────────────────────────────────────────────────────────

@Composable
private fun PairStep(model: AppViewModel) {
    // The pairing state is collected only while the lifecycle is at least started. It drives the
    // spinner, the error text, the disabled buttons and the confirmation dialog.
    val state by model.pairing.collectAsStateWithLifecycle()

    // All three survive rotation, so a half-typed address and code are not lost and the form stays
    // open.
    var typing by rememberSaveable { mutableStateOf(false) }
    var address by rememberSaveable { mutableStateOf("") }
    var token by rememberSaveable { mutableStateOf("") }

    // Resolved during composition because stringResource cannot be called from the click lambda
    // that launches the scanner.
    val scanPrompt = stringResource(R.string.pair_scan_prompt)
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let(model::pairWithQr)
        // A null result is a cancelled scan: nothing to do.
    }

    // Every button and the keyboard Done action are disabled while this is true, so a second
    // request cannot start while one is in flight.
    val working = state == PairingStep.Working

    // Submitting also dismisses the keyboard.
    val keyboard = LocalSoftwareKeyboardController.current
    val focus = LocalFocusManager.current
    // Shared by the Continue button and the keyboard Done action. Both call it only when not
    // working and the address is not blank; the code may be empty.
    val submit = {
        focus.clearFocus()
        keyboard?.hide()
        model.checkAddress(address, token)
    }

    // While typing, Back returns to the scan choice.
    BackHandler(typing) { typing = false }

    StepLayout(
        actions = {
            val failure = state
            when {
                // Only the working and failed states show a line above the buttons; any other
                // state shows nothing there.
                state == PairingStep.Working -> Row(
                    Modifier.padding(bottom = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                    Text(stringResource(R.string.pair_working), style = MaterialTheme.typography.bodyMedium)
                }

                // failure is a plain local copy of state so it can be smart-cast to Failed; the
                // delegated state property cannot be. The selection container lets the user copy
                // the error message.
                failure is PairingStep.Failed -> SelectionContainer(Modifier.padding(bottom = 8.dp)) {
                    Text(
                        failure.message,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            if (typing) {
                // Continue is allowed with a blank code but not with a blank address.
                PrimaryAction(
                    text = stringResource(R.string.pair_continue),
                    enabled = !working && address.isNotBlank(),
                    onClick = submit,
                )
                SecondaryAction(
                    text = stringResource(R.string.pair_scan_instead),
                    enabled = !working,
                    onClick = { typing = false },
                )
            } else {
                // The scanner is limited to QR codes, stays silent and may rotate freely. Whatever
                // it reads is passed as is to pairWithQr.
                PrimaryAction(
                    text = stringResource(R.string.pair_scan),
                    enabled = !working,
                    icon = R.drawable.ic_qr_code,
                    onClick = {
                        scanLauncher.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt(scanPrompt)
                                .setBeepEnabled(false)
                                .setOrientationLocked(false),
                        )
                    },
                )
                // Switches to the typed form without clearing anything already entered, so earlier
                // input comes back.
                SecondaryAction(
                    text = stringResource(R.string.pair_type),
                    enabled = !working,
                    onClick = { typing = true },
                )
            }
        },
    ) {
        // Decorative, so it has no content description.
        Image(
            painter = painterResource(R.drawable.brand_tile),
            contentDescription = null,
            modifier = Modifier.size(64.dp),
        )
        Moment(stringResource(R.string.pair_title))
        Body(stringResource(R.string.pair_body))

        if (typing) {
            Body(stringResource(R.string.pair_type_body))
            // URI keyboard with autocorrect off, so the address is not altered while typing.
            OutlinedTextField(
                value = address,
                onValueChange = { address = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pair_address)) },
                placeholder = { Text(stringResource(R.string.pair_address_hint)) },
                keyboardOptions = KeyboardOptions(
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Uri,
                    imeAction = ImeAction.Next,
                ),
                singleLine = true,
            )
            // Input is uppercased on every change, so pasted or lowercase text is stored in
            // capitals whatever keyboard is used. Done submits under the same conditions as the
            // Continue button.
            OutlinedTextField(
                value = token,
                onValueChange = { token = it.uppercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text(stringResource(R.string.pair_code)) },
                keyboardOptions = KeyboardOptions(
                    capitalization = KeyboardCapitalization.Characters,
                    autoCorrectEnabled = false,
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(onDone = { if (!working && address.isNotBlank()) submit() }),
                singleLine = true,
            )
        } else {
            // Instead of the form, the scan choice shows the two-line how-to.
            Panel {
                Text(
                    stringResource(R.string.pair_how_1),
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    stringResource(R.string.pair_how_2),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    // ── The pairing confirmation; dismissing it refuses ─────────────────────
    (state as? PairingStep.Confirm)?.let { confirm ->
        AlertDialog(
            onDismissRequest = model::refuse,
            title = { Text(stringResource(R.string.confirm_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The dialog appears whenever the state is Confirm, whether the form or the
                    // scan choice is showing. The code is large, monospaced and selectable so it
                    // can be compared with the other side character by character.
                    SelectionContainer {
                        Text(
                            confirm.safetyCode,
                            style = MaterialTheme.typography.headlineSmall,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                    // The origin is shown as is, in small text under the code.
                    Text(confirm.origin, style = MaterialTheme.typography.bodySmall)
                    // The body text sits after the code and origin, so those are read first.
                    Text(stringResource(R.string.confirm_body))
                }
            },
            confirmButton = {
                TextButton(onClick = { model.confirm(confirm) }) {
                    // The Confirm state object itself is passed back to the view model, not just
                    // an acknowledgement.
                    Text(stringResource(R.string.confirm_match))
                }
            },
            dismissButton = {
                TextButton(onClick = { model.refuse() }) {
                    // This button and dismissing the dialog both call refuse.
                    Text(stringResource(R.string.confirm_differ))
                }
            },
            containerColor = MaterialTheme.extra.dialog,
        )
    }
}

/* The pairing step's refusal: a reference to the view model's refuse(). */
internal fun pairStepRefuse(model: AppViewModel): () -> Unit = model::refuse

// ─── Permissions ──────────────────────────────────────────────────────────────

@Composable
private fun PhotosStep(model: AppViewModel, client: ClientState, onAnswered: () -> Unit) {
    // The grant results are ignored; any answer, even a denial, tells the view model and marks the
    // step answered. Onboarding then recomputes the step and moves on.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        model.permissionsAnswered()
        onAnswered()
    }

    StepLayout(
        actions = {
            PrimaryAction(
                text = stringResource(R.string.photos_continue),
                onClick = { launcher.launch(Permissions.toRequest()) },
            )
        },
    ) {
        // Shows the account the device was paired with.
        client.username?.let {
            // Shown only when the client has a username; otherwise the step starts at its title.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    painterResource(R.drawable.ic_circle_check),
                    contentDescription = null,
                    Modifier.size(20.dp),
                    tint = MaterialTheme.extra.done,
                )
                Text(
                    stringResource(R.string.photos_paired, it),
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.extra.done,
                )
            }
        }

        Moment(stringResource(R.string.photos_title))
        Body(stringResource(R.string.photos_body))

        // Only shown on Android 13 and later.
        if (Build.VERSION.SDK_INT >= 33) Body(stringResource(R.string.photos_audio))
        // Shown on every version, after the optional audio note.
        Body(stringResource(R.string.photos_notify))
    }
}

// Asks to keep backing up in the background.
@Composable
private fun SleepStep(model: AppViewModel) {
    // Needed to build the system request intent for background work.
    val context = LocalContext.current
    val progress by model.progress.collectAsStateWithLifecycle()
    val run by model.runState.collectAsStateWithLifecycle()

    // Returning from the system screen finishes the onboarding, whatever the result.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The result code is not inspected, so onboarding ends even if the user declined on the
        // system screen.
        model.finishOnboarding()
    }

    // Both actions end onboarding: Allow after the system screen returns, Not now at once.
    StepLayout(
        actions = {
            PrimaryAction(
                text = stringResource(R.string.background_allow),
                onClick = { launcher.launch(Permissions.backgroundRequest(context)) },
            )
            SecondaryAction(text = stringResource(R.string.not_now), onClick = model::finishOnboarding)
        },
    ) {
        Badge(
            R.drawable.ic_moon,
            MaterialTheme.colorScheme.onPrimaryContainer,
            MaterialTheme.colorScheme.primaryContainer,
        )

        Moment(stringResource(R.string.sleep_title))
        Body(stringResource(R.string.sleep_body))

        // Progress of a backup already running.
        val p = progress
        // The panel shows only while a run is active, in its backing-up phase, with a known
        // positive total. The total check keeps a 0 of 0 count and an empty bar from appearing.
        if (run == RunState.RUNNING && p != null && p.phase == Phase.BACKING_UP && p.total > 0) {
            // Locale-aware integer formatting, so large counts get the user's grouping separators.
            val format = NumberFormat.getIntegerInstance()
            Panel {
                Row {
                    Text(
                        stringResource(R.string.sleep_first_backup),
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Tabular figures keep every digit the same width, so the count does not
                    // jitter as it rises.
                    Text(
                        stringResource(
                            R.string.status_sending_counted,
                            format.format(p.done),
                            format.format(p.total),
                        ),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium.copy(fontFeatureSettings = "tnum"),
                    )
                }
                // The lambda form reads the fraction when the bar draws, not when this block
                // composes.
                LinearProgressIndicator(
                    progress = { Notifications.fraction(p) },
                    modifier = Modifier.fillMaxWidth().height(8.dp),
                )
            }
        }
    }
}

/* The sleep step's end: a reference to the view model's finishOnboarding(). */
internal fun sleepStepFinish(model: AppViewModel): () -> Unit = model::finishOnboarding
