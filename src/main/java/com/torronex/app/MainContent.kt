package com.torronex.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torronex.app.core.SettingsStore
import com.torronex.app.core.TokenStore
import com.torronex.app.data.AuthRepository
import com.torronex.app.data.model.LoginResponse
import com.torronex.app.ui.client.ClientStartScreen
import com.torronex.app.ui.home.CustomerHomeScreen
import com.torronex.app.ui.home.TechnicianDashboardScreen
import com.torronex.app.ui.settings.SettingsScreen
import kotlinx.coroutines.launch

/**
 * Picks the screen: settings, the staff dashboard for a signed-in (or stored) staff session, the
 * customer flow (start, then home for the chosen machine) or the landing screen.
 */
@Composable
fun MainContent(
    settingsStore: SettingsStore,
    tokenStore: TokenStore,
    activity: ComponentActivity,
    session: LoginResponse?,
    clientToken: String?,
    showSettings: Boolean,
    deviceSerial: String,
    clientScreen: String,
    onShowSettingsChange: (Boolean) -> Unit,
    onDeviceSerialChange: (String) -> Unit,
    onClientScreenChange: (String) -> Unit,
    onStaffLoggedIn: (LoginResponse) -> Unit,
    onStaffLogout: () -> Unit,
    onClientLoggedIn: (token: String, serial: String) -> Unit,
    onClientLogout: () -> Unit,
    existingSession: LoginResponse?,
) {
    // The stored session is kept as state, so signing out of a restored session shows the landing screen again.
    var storedSession by remember { mutableStateOf(existingSession) }
    val staff = session ?: storedSession
    when {
        showSettings -> SettingsScreen(settingsStore, onBack = { onShowSettingsChange(false) })
        staff != null -> TechnicianDashboardScreen(
            token = staff.token,
            technicianId = staff.userId,
            isSupervisor = staff.role == "admin",
            onLogout = { storedSession = null; onStaffLogout() },
        )
        clientScreen == "home" && clientToken != null ->
            CustomerHomeScreen(clientToken, initialSerial = deviceSerial, onBack = onClientLogout)
        clientScreen == "start" ->
            ClientStartScreen(onSession = onClientLoggedIn, onBack = { onClientScreenChange("landing") })
        else -> LandingScreen(
            onOpenSettings = { onShowSettingsChange(true) },
            onCustomerStart = { onClientScreenChange("start") },
            onStaffLoggedIn = onStaffLoggedIn,
        )
    }
}

/** Logo, the customer's way in and the staff login form. */
@Composable
private fun LandingScreen(
    onOpenSettings: () -> Unit,
    onCustomerStart: () -> Unit,
    onStaffLoggedIn: (LoginResponse) -> Unit,
) {
    val scope = rememberCoroutineScope()
    var username by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            TextButton(onClick = onOpenSettings) { Text(stringResource(R.string.settings_open)) }
        }
        Image(
            painter = painterResource(R.drawable.kintech_logo),
            contentDescription = stringResource(R.string.app_name),
            modifier = Modifier.height(96.dp),
        )
        Text(
            stringResource(R.string.landing_subtitle),
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(top = 12.dp, bottom = 24.dp),
        )

        // Customers: identify the machine on the next screen.
        Text(stringResource(R.string.landing_scan_hint), style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        Button(onClick = onCustomerStart, modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
            Text(stringResource(R.string.landing_need_help))
        }

        HorizontalDivider(Modifier.padding(vertical = 24.dp))

        // Staff: sign in with username and password.
        Text(stringResource(R.string.landing_tech_access), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.login_subtitle),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 4.dp, bottom = 8.dp),
        )
        OutlinedTextField(
            value = username,
            onValueChange = { username = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.login_username)) },
            singleLine = true,
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it; error = null },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            label = { Text(stringResource(R.string.login_password)) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
        Button(
            onClick = {
                loading = true
                error = null
                scope.launch {
                    AuthRepository().login(username, password)
                        .onSuccess { onStaffLoggedIn(it) }
                        .onFailure { error = it.message }
                    loading = false
                }
            },
            enabled = !loading,
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) {
            Text(stringResource(if (loading) R.string.login_in_progress else R.string.login_button))
        }
        error?.let {
            Text(
                it,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}
