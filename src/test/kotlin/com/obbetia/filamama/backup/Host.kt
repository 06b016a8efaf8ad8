package com.obbetia.filamama.backup

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.impl.WorkManagerImpl
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * The host's part of a start under Robolectric: the application it created, with androidx.startup's
 * provider created as a phone creates it (it starts WorkManager). Robolectric keeps static fields
 * from one test to the next, where a phone starts a new process: the last test's WorkManager, startup
 * registry and view-model factory, which hold its application, are let go first.
 */
internal fun hostedApp(): FilamamaBackupApp {
    val statics = listOf(
        WorkManagerImpl::class.java to "sDefaultInstance",
        WorkManagerImpl::class.java to "sDelegatedInstance",
        AppInitializer::class.java to "sInstance",
        ViewModelProvider.AndroidViewModelFactory::class.java to "_instance",
    )
    for ((type, field) in statics) type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    val app = ApplicationProvider.getApplicationContext<FilamamaBackupApp>()
    Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
    return app
}

/**
 * Moves the screen's clock on, in small steps, while the app works on its own threads, until [done]
 * holds; fails after [timeoutMs] of real time. (The welcome film never ends, so tests keep the
 * clock from moving by itself.)
 */
fun ComposeTestRule.await(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < until) { "Still waiting after $timeoutMs ms, with on screen: ${texts()}" }
        mainClock.advanceTimeBy(100)
        // The screen's clock doesn't run the main looper: what the app posts to it runs here.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Waits as [await] does until [text] shows on screen. */
fun ComposeTestRule.awaitText(text: String) =
    await { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** The texts on screen. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }

/**
 * Asks for a backup as the Backup tab's button does; waits until the run it starts is recorded
 * and its work has ended (the button's KEEP leaves a request made while a run is going unheard).
 */
fun ComposeTestRule.backUp(model: AppViewModel): LastRun {
    val before = model.app.local.state.value.lastRun
    model.backUpNow()
    await(60_000) { model.app.local.state.value.lastRun !== before && BackupScheduler.stateNow(model.app) == RunState.IDLE }
    return model.app.local.state.value.lastRun!!
}
