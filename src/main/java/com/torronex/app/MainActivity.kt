/*
 * Starts the app by applying the stored locale, server address and theme, then hosts a Compose
 * tree that keeps two separate logins: a staff session and a client token. The global settings are
 * set before setContent so that the first frame already uses them. Login state is hoisted here and
 * passed down to MainContent along with callbacks that change it. A staff login is saved through
 * TokenStore and StaffDeviceManager is told about it, while a client login lives only in
 * composition state.
 */
package com.torronex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.torronex.app.core.Config
import com.torronex.app.core.LocaleHelper
import com.torronex.app.core.SettingsStore
import com.torronex.app.core.TokenStore
import com.torronex.app.data.StaffDeviceManager
import com.torronex.app.data.model.LoginResponse
import com.torronex.app.ui.theme.TorroNexTheme
import com.torronex.app.ui.theme.ThemePref

class MainActivity : ComponentActivity() {

    /**
     * Wrapping the context here, before onCreate, means resources load in the stored language from
     * the start.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapFromSettings(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val tokenStore = TokenStore(applicationContext)
        val settingsStore = SettingsStore(applicationContext)
        // Config.baseUrl and ThemePref.mode are process-wide values, so they must be assigned
        // before setContent composes anything that reads them.
        Config.baseUrl = settingsStore.baseUrl()
        ThemePref.mode = ThemePref.fromString(settingsStore.themeMode())
        setContent {
            // These states use remember rather than rememberSaveable, so they reset to these
            // defaults when the activity is recreated.
            var session by remember { mutableStateOf<LoginResponse?>(null) }
            var clientToken by remember { mutableStateOf<String?>(null) }
            var deviceSerial by remember { mutableStateOf("") }
            // Only "landing" and "home" are assigned in this file: "landing" is the value at start
            // and after a client logout, and "home" is set after a client login.
            var clientScreen by remember { mutableStateOf("landing") }
            var showSettings by remember { mutableStateOf(false) }

            // Android 13+: ask for the POST_NOTIFICATIONS permission on launch.
            val notifPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            // With the Unit key, this block runs once when the composition starts, and not again
            // on recomposition.
            LaunchedEffect(Unit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
                // Android 14+: if full-screen intents aren't allowed, open the system's
                // settings page for them. A failure to start it is ignored.
                if (Build.VERSION.SDK_INT >= 34) {
                    // The system service can be null, so it is checked before
                    // canUseFullScreenIntent is called, which exists from API 34.
                    val nm = getSystemService(NotificationManager::class.java)
                    if (nm != null && !nm.canUseFullScreenIntent()) {
                        try {
                            startActivity(
                                Intent(
                                    android.provider.Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                                    Uri.parse("package:$packageName")
                                )
                            )
                        } catch (e: Exception) {
                        }
                    }
                }
            }

            TorroNexTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    // Each recomposition reads tokenStore.read() again for existingSession. The
                    // staff callbacks update both TokenStore and the session state, while the
                    // client callbacks change only in-memory state, so a client login is lost when
                    // the process ends.
                    MainContent(
                        settingsStore = settingsStore,
                        tokenStore = tokenStore,
                        activity = this,
                        session = session,
                        clientToken = clientToken,
                        showSettings = showSettings,
                        deviceSerial = deviceSerial,
                        clientScreen = clientScreen,
                        onShowSettingsChange = { showSettings = it },
                        onDeviceSerialChange = { deviceSerial = it },
                        onClientScreenChange = { clientScreen = it },
                        onStaffLoggedIn = { sess ->
                            tokenStore.save(sess)
                            session = sess
                            StaffDeviceManager.signedIn(applicationContext)
                        },
                        onStaffLogout = {
                            StaffDeviceManager.signedOutNow(applicationContext)
                            tokenStore.clear()
                            session = null
                        },
                        onClientLoggedIn = { token, unitSerial ->
                            clientToken = token
                            deviceSerial = unitSerial
                            clientScreen = "home"
                        },
                        onClientLogout = {
                            clientToken = null
                            deviceSerial = ""
                            clientScreen = "landing"
                        },
                        existingSession = tokenStore.read()
                    )
                }
            }
        }
    }

    /**
     * onResume also runs right after onCreate, and this call has no check for a stored session.
     */
    override fun onResume() {
        super.onResume()
        // Keep the staff device registered each time the activity resumes.
        StaffDeviceManager.signedIn(applicationContext)
    }
}
