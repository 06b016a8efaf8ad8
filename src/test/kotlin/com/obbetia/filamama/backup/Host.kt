package com.obbetia.filamama.backup

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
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
import androidx.work.impl.WorkManagerImpl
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
 * The phone on a working Wi-Fi: connected, validated and unmetered. Robolectric's own network is a
 * metered cellular one that WorkManager never counts as validated, so no work with a network
 * constraint would run. Call it before anything is scheduled: WorkManager reads the network once,
 * when it starts tracking constraints.
 */
internal fun onWifi(context: Context) {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setActiveNetworkInfo(
        ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED,
        ),
    )
    val wifi = ShadowNetworkCapabilities.newInstance()
    shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
    for (capability in listOf(
        NetworkCapabilities.NET_CAPABILITY_INTERNET,
        NetworkCapabilities.NET_CAPABILITY_VALIDATED,
        NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
    )) shadowOf(wifi).addCapability(capability)
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, wifi)
}

/**
 * Moves the screen's clock on, in small steps, while the app works on its own threads and on the
 * main thread (what it posts there: coroutines on Dispatchers.Main, WorkManager's listeners,
 * broadcasts), until [done] holds; fails after [timeoutMs] of real time. (The welcome film never
 * ends, so tests keep the clock from moving by itself; the clock alone does not run the main looper.)
 */
fun ComposeTestRule.await(timeoutMs: Long = 30_000, done: () -> Boolean) {
    val until = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < until) { "Still waiting after $timeoutMs ms, with on screen: ${texts()}" }
        mainClock.advanceTimeBy(100)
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
