/*
 * Hosts the Compose UI. The activity turns on edge-to-edge drawing and sets the content, and it
 * calls installs.resumed() on every resume. App watches the client and local state flows and shows
 * onboarding or the tab shell. Tabs switches among the Backup, Activity and Settings screens.
 */
package com.obbetia.filamama.backup

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obbetia.filamama.backup.ui.ActivityTab
import com.obbetia.filamama.backup.ui.BackupTab
import com.obbetia.filamama.backup.ui.FilamamaTheme
import com.obbetia.filamama.backup.ui.Onboarding
import com.obbetia.filamama.backup.ui.SettingsTab
import com.obbetia.filamama.backup.ui.TopBar
import com.obbetia.filamama.dmsp.ClientState

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge is turned on before super.onCreate and setContent, so the window is set up
        // before any content is laid out.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { FilamamaTheme { App() } }
    }

    override fun onResume() {
        super.onResume()
        // Runs each time the activity comes back to the foreground, for example after another
        // activity such as a confirmation screen closes.
        app.installs.resumed()
    }
}

/**
 * Top-level routing: onboarding until the device is paired *and* onboarding
 * has been completed; after that, the three-tab shell with a bottom
 * navigation bar.
 */
@Composable
fun App(model: AppViewModel = viewModel()) {
    val client by model.clientState.collectAsStateWithLifecycle()
    val local by model.local.collectAsStateWithLifecycle()

    // Both conditions must hold to reach the tabs. A paired device with onboarded still false
    // shows onboarding, and so does onboarded true with device null.
    if (client.device == null || !local.onboarded) {
        Onboarding(model, client)
        return
    }
    Tabs(model, client)
}

@Composable
private fun Tabs(model: AppViewModel, client: ClientState) {
    // rememberSaveable keeps the chosen tab across configuration changes and state restoration. It
    // starts on BACKUP.
    var tab by rememberSaveable { mutableStateOf(Tab.BACKUP) }
    // Back from Activity or Settings returns to Backup. On Backup the handler is off, so back goes
    // to the system default.
    BackHandler(enabled = tab != Tab.BACKUP) { tab = Tab.BACKUP }

    Scaffold(
        topBar = { TopBar(stringResource(tab.title), tab == Tab.BACKUP) },
        bottomBar = {
            NavigationBar {
                // Adds one item per Tab entry, in declaration order. Icons have no content
                // description because the label beside them names the tab.
                for (t in Tab.entries) {
                    NavigationBarItem(
                        selected = tab == t,
                        onClick = { tab = t },
                        icon = { Icon(painterResource(t.icon), contentDescription = null) },
                        label = { Text(stringResource(t.title)) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedTextColor = MaterialTheme.colorScheme.onSurface,
                        ),
                    )
                }
            }
        },
    ) { inner: PaddingValues ->
        when (tab) {
            // These callbacks change the same tab state as tapping the bar.
            Tab.BACKUP -> BackupTab(
                model = model,
                padding = inner,
                onOpenActivity = { tab = Tab.ACTIVITY },
                onOpenSettings = { tab = Tab.SETTINGS },
            )
            Tab.ACTIVITY -> ActivityTab(model, inner)
            // Unlike Activity, Settings also gets the client state collected in App.
            Tab.SETTINGS -> SettingsTab(model, client, inner)
        }
    }
}
