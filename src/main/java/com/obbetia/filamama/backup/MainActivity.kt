package com.obbetia.filamama.backup

import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        setContent { FilamamaTheme { Screen() } }
    }

    override fun onResume() {
        super.onResume()
        // Also runs when the installer's confirm screen closes, so installs can tell the user came
        // back.
        app.installs.resumed()
    }
}
