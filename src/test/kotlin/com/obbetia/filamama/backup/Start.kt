package com.obbetia.filamama.backup

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.media.MediaStoreStub

/**
 * The start: runs the app the way the phone does, with Robolectric as the host. Robolectric creates
 * FilamamaBackupApp; this creates androidx.startup's InitializationProvider (Robolectric does not),
 * then MainActivity, lets the screen settle, saves target/start.png and prints the texts on screen.
 *
 * Settings: `-Dmedia.folder=DIR`, the phone's pictures, films and sounds (stubs/media);
 * `-Dpair=TEXT`, a pairing QR text, handed to the app as the scanner hands it, the phone being on
 * Wi-Fi and its user having granted the permissions; the start then waits for the first backup.
 *
 *     mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dmedia.folder=…] [-Dpair=…]
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val app = hostedApp()
        System.getProperty("media.folder")?.let { MediaStoreStub.install(File(it)) }
        // The welcome film never ends: the clock moves only when the start moves it.
        compose.mainClock.autoAdvance = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            System.getProperty("pair")?.let { text ->
                shadowOf(app).grantPermissions(*Permissions.toRequest())
                onNetwork(app, wifi = true)
                scenario.onActivity { ViewModelProvider(it)[AppViewModel::class.java].pairWithQr(text) }
                awaitMain(120_000) { app.local.state.value.lastRun != null }
                println("Last run: ${app.local.state.value.lastRun}")
            }
            compose.mainClock.advanceTimeBy(3_000)
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            compose.texts().forEach(::println)
        }
    }
}
