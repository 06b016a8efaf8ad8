package com.obbetia.filamama.backup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED
import android.net.NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import android.net.NetworkInfo
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.lifecycle.ViewModelProvider
import androidx.startup.AppInitializer
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo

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
 * The end of a test's process: work that a pairing scheduled would go on into the next test's host
 * (the constraint trackers then find no ActivityThread), so it is cancelled and its queue drained.
 */
internal fun stopHostedWork(app: FilamamaBackupApp) {
    val work = WorkManager.getInstance(app) as WorkManagerImpl
    work.cancelAllWork().result.get()
    CountDownLatch(1).also { drained -> work.workTaskExecutor.serialTaskExecutor.execute { drained.countDown() } }
        .await(10, TimeUnit.SECONDS)
}

/**
 * Moves the screen's clock on, in small steps, while the app works on its own threads, until [done]
 * holds, as [awaitMain] does. (The welcome film never ends, so tests keep the clock from moving by
 * itself.)
 */
fun ComposeTestRule.await(timeoutMs: Long = 30_000, done: () -> Boolean) =
    awaitMain(timeoutMs, ::texts) { mainClock.advanceTimeBy(100); done() }

/** Waits as [await] does until [text] shows on screen. */
fun ComposeTestRule.awaitText(text: String) =
    await { onAllNodesWithText(text, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

/** The texts on screen. */
fun ComposeTestRule.texts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.config[SemanticsProperties.Text].joinToString(" ") }

/**
 * Lets the main thread run what the app posted to it (the view model's coroutines, WorkManager's
 * answers, broadcasts), in small steps, until [done] holds; fails after [timeoutMs] of real time.
 */
internal fun awaitMain(timeoutMs: Long = 60_000, onScreen: () -> List<String> = ::emptyList, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < until) { "Still waiting after $timeoutMs ms, with on screen: ${onScreen()}" }
        Thread.sleep(20)
    }
}

/**
 * Puts the phone on Wi-Fi, or on metered mobile data, connected and validated, the way
 * ConnectivityManager answers and tells its callbacks (WorkManager's network tracker among them).
 */
internal fun onNetwork(context: Context, wifi: Boolean) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    val type = if (wifi) ConnectivityManager.TYPE_WIFI else ConnectivityManager.TYPE_MOBILE
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))
    val capabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(capabilities).addTransportType(if (wifi) NetworkCapabilities.TRANSPORT_WIFI else NetworkCapabilities.TRANSPORT_CELLULAR)
    val held = listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED, NET_CAPABILITY_NOT_ROAMING)
    for (capability in if (wifi) held + NET_CAPABILITY_NOT_METERED else held) shadowOf(capabilities).addCapability(capability)
    val network = cm.activeNetwork!!
    shadowOf(cm).setNetworkCapabilities(network, capabilities)
    shadowOf(cm).networkCallbacks.forEach { it.onCapabilitiesChanged(network, capabilities) }
}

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
