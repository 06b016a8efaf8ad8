package com.obbetia.filamama.backup

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.content.pm.SigningInfo
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.app.NotificationCompat
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.obbetia.filamama.dmsp.Connection
import com.obbetia.filamama.homeserver.HomeServer
import java.io.File
import java.io.FileDescriptor
import java.security.KeyStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.res.android.ApkAssetsCache

/**
 * Robolectric's ShadowSigningInfo only answers what a test set on it, so the signers Android reads
 * from an APK would come back empty: this leaves SigningInfo to Android's own code.
 */
@Implements(SigningInfo::class)
class AndroidsOwnSigningInfo

/**
 * Android's APK verifier maps the file into a java.nio.DirectByteBuffer, a class the JVM does not
 * let Android's code reach; it reads the file instead, as it does on incremental storage.
 */
@Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
class ApkReadNotMapped {
    companion object {
        @JvmStatic @Implementation
        fun isIncrementalFileFd(fd: FileDescriptor): Boolean = true
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AndroidsOwnSigningInfo::class, ApkReadNotMapped::class])
class UpdateTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val tmp = TemporaryFolder()

    private fun exec(vararg command: String) {
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
    }

    @Test
    fun aNewerBuildOfThisAppIsOfferedInstalledAndSettled() {
        val app = hostedApp()
        compose.mainClock.autoAdvance = false
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        // This app's signer, and APKs built with Debian's aapt and signed with Debian's apksigner.
        val keys = File(tmp.root, "keys.p12")
        exec("keytool", "-genkeypair", "-keystore", keys.path, "-storetype", "PKCS12", "-storepass", "secret",
            "-alias", "app", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=Filamama", "-validity", "2")
        val signer = KeyStore.getInstance("PKCS12").apply { keys.inputStream().use { load(it, "secret".toCharArray()) } }
            .getCertificate("app").encoded
        fun apk(name: String, packageName: String, version: Int): File {
            val dir = tmp.newFolder(name)
            File(dir, "AndroidManifest.xml").writeText(
                """<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$packageName"
                    android:versionCode="$version" android:versionName="$version.0">
                    <uses-sdk android:minSdkVersion="30" /></manifest>""",
            )
            exec("aapt", "package", "-M", "$dir/AndroidManifest.xml", "-F", "$dir/unsigned.apk",
                "-I", "/usr/share/android-framework-res/framework-res.apk")
            exec("apksigner", "sign", "--ks", keys.path, "--ks-pass", "pass:secret", "--v4-signing-enabled", "false",
                "--out", "$dir/$name.apk", "$dir/unsigned.apk")
            return File(dir, "$name.apk")
        }
        // The installed copy, as the host knows it.
        fun installed(version: Long) = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply {
            longVersionCode = version
            signingInfo = SigningInfo(3, listOf(Signature(signer)), emptyList(), null)
        }
        installed(5)

        val server = HomeServer(tmp.newFolder("server"), "482913", port = 0)
        fun publish(apk: File) {
            apk.copyTo(File(server.apps, "filamama-backup.apk"), overwrite = true)
            // Robolectric keeps each APK it has opened, by its path, for the whole run, where a phone
            // reads the file again: the app downloads every build to the same path.
            @Suppress("UNCHECKED_CAST")
            (ApkAssetsCache::class.java.getDeclaredField("cachedApkAssetsPtrs").apply { isAccessible = true }
                .get(null) as MutableMap<ApkAssetsCache.Key, Long>).keys.removeIf { it.path().startsWith(app.filesDir.path) }
        }
        val notifications = app.getSystemService(NotificationManager::class.java)!!
        fun told() = notifications.activeNotifications.filter { it.id == 3 }
            .map { it.notification.extras.getString(NotificationCompat.EXTRA_TITLE) }
        app.local.update { it.copy(onboarded = true) }
        try {
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                lateinit var model: AppViewModel
                scenario.onActivity { model = ViewModelProvider(it)[AppViewModel::class.java] }
                model.pairWithQr(server.payload)
                compose.await { app.client.read().device != null }
                // Past the welcome film, the screens come to rest by themselves.
                compose.mainClock.autoAdvance = true
                val paired = app.client.read()
                // The connection a run makes for its check.
                Connection(paired.server!!, paired.device!!.token, { Discovery.find(app) },
                    directOnly = app.local.state.value.settings.homeOnly).use { connection ->
                    publish(apk("other", "com.example.other", 7))
                    runBlocking { Updates.check(app, connection) }
                    assertNull(app.local.state.value.update)
                    publish(apk("older", app.packageName, 4))
                    runBlocking { Updates.check(app, connection) }
                    assertNull(app.local.state.value.update)
                    assertEquals(emptyList<String>(), told())

                    publish(apk("newer", app.packageName, 6))
                    runBlocking { Updates.check(app, connection) }
                }
                assertEquals(AvailableUpdate("6.0", 6), app.local.state.value.update)
                assertEquals(listOf(app.getString(R.string.update_title)), told())
                compose.awaitText(app.getString(R.string.update_title))
                compose.awaitText(app.getString(R.string.update_body, "6.0 (6)"))

                // Installing hands the file to the host's installer, in a session for this app.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                // Taken before the app takes it: Robolectric keeps the sessions in the PackageInstaller
                // object, which two threads asking at once for the first time would each make anew.
                val installer = app.packageManager.packageInstaller
                compose.onNodeWithText(app.getString(R.string.update_action)).performScrollTo().performClick()
                compose.await { installer.allSessions.isNotEmpty() && !model.installing.value }
                val session = installer.allSessions.single()
                assertEquals(app.packageName, session.appPackageName)
                // The installer's answers reach InstallReceiver through the status the app committed.
                val status = PendingIntent.getBroadcast(app, session.sessionId, Intent(app, InstallReceiver::class.java),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)!!
                fun answer(code: Int, message: String? = null) {
                    app.installs.begin()
                    app.installs.written()
                    status.send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, code)
                        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message))
                    compose.await { app.installs.step.value == InstallStep.IDLE }
                }
                answer(PackageInstaller.STATUS_SUCCESS)
                assertNull(model.updateProblem.value)
                answer(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_INSUFFICIENT_STORAGE")
                compose.awaitText(app.getString(R.string.update_failed, "INSTALL_FAILED_INSUFFICIENT_STORAGE"))

                // At the next start, an offer that is installed already is let go of.
                installed(6)
                Updates.settle(app)
                assertNull(app.local.state.value.update)
                assertFalse(File(app.filesDir, "updates/filamama-backup.apk").exists())
                assertEquals(emptyList<String>(), told())
            }
        } finally {
            server.close()
        }
    }
}
