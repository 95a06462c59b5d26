/*
 * Renders a scrollable settings form backed by a SettingsStore, with local Compose state seeded
 * from the store and kept in step with it by each click handler. The backend URL field is checked
 * with SettingsStore.isValidBaseUrl. Saving or resetting writes to the store first, then copies
 * the value the store returns into Config.baseUrl and back into the field. Theme buttons set the
 * in-memory ThemePref.mode and persist it, language buttons persist the choice and then recreate
 * the Activity, and the beta switch writes through on every toggle.
 */
package com.torronex.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.core.Config
import com.torronex.app.core.SettingsStore
import com.torronex.app.ui.theme.ThemeMode
import com.torronex.app.ui.theme.ThemePref

/**
 * Settings: backend URL override, theme, language and updates.
 *
 * Switching language persists the choice and recreates the current
 * Activity when the context is one.
 */
@Composable
fun SettingsScreen(settingsStore: SettingsStore, onBack: () -> Unit = {}) {
    // Captured during composition because the click handlers below need it to format messages,
    // start UpdateActivity and try the Activity cast for recreation.
    val context = LocalContext.current
    // Each of these states is read from the store only on first composition, since remember has no
    // key, so store changes made elsewhere show up only when this screen re-enters composition.
    var urlInput by remember { mutableStateOf(settingsStore.baseUrl()) }
    // Null hides the status line; any edit to the URL field sets it back to null.
    var message by remember { mutableStateOf<String?>(null) }
    var acceptBeta by remember { mutableStateOf(settingsStore.acceptBeta()) }
    var language by remember { mutableStateOf(settingsStore.language()) }

    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.Default.ArrowBack, contentDescription = "Back")
            }
            Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(start = 4.dp))
        }

        Text(
            stringResource(R.string.settings_backend_url),
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 24.dp, bottom = 4.dp),
        )
        // The red error state appears only for non-blank input that fails validation, so an empty
        // field is not flagged, while Save's enabled state depends solely on isValidBaseUrl.
        OutlinedTextField(
            value = urlInput,
            onValueChange = { urlInput = it; message = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text(stringResource(R.string.settings_backend_url)) },
            singleLine = true,
            isError = urlInput.isNotBlank() && !SettingsStore.isValidBaseUrl(urlInput),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
        )
        Text(
            stringResource(R.string.settings_url_hint),
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp),
        )

        // Recomputed on each recomposition, so every keystroke that changes urlInput re-evaluates
        // whether Save is enabled.
        val valid = SettingsStore.isValidBaseUrl(urlInput)
        // The field and message use the string setBaseUrl returns, not the raw input, so the
        // screen and Config.baseUrl always show what the store actually holds.
        Button(
            onClick = {
                val saved = settingsStore.setBaseUrl(urlInput)
                Config.baseUrl = saved
                urlInput = saved
                message = context.getString(R.string.settings_saved_fmt, saved)
            },
            enabled = valid,
            modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
        ) { Text(stringResource(R.string.settings_save)) }

        // Always enabled, whatever the field holds; it follows the same store, Config, field and
        // message order as Save, using the default that resetBaseUrl returns.
        OutlinedButton(
            onClick = {
                val def = settingsStore.resetBaseUrl()
                Config.baseUrl = def
                urlInput = def
                message = context.getString(R.string.settings_reset_done_fmt, def)
            },
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) { Text(stringResource(R.string.settings_reset)) }

        // Shown after a Save or Reset until the next edit of the URL field clears it.
        message?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 16.dp))
        }

        // ── Theme ────────────────────────────────────────────────────────
        Text(stringResource(R.string.settings_theme), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 28.dp, bottom = 6.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each label is paired with the ThemeMode it selects, and the list order fixes the
            // left-to-right button order.
            val options = listOf(
                stringResource(R.string.settings_theme_system) to ThemeMode.SYSTEM,
                stringResource(R.string.settings_theme_light) to ThemeMode.LIGHT,
                stringResource(R.string.settings_theme_dark) to ThemeMode.DARK,
            )
            // The mode equal to ThemePref.mode is drawn as a filled Button and the rest as
            // outlined ones. Both kinds run the same handler, which sets ThemePref.mode before
            // storing its string form from ThemePref.toString.
            options.forEach { (label, mode) ->
                val selected = ThemePref.mode == mode
                if (selected) {
                    Button(onClick = { ThemePref.mode = mode; settingsStore.setThemeMode(ThemePref.toString(mode)) }, modifier = Modifier.weight(1f)) { Text(label) }
                } else {
                    OutlinedButton(onClick = { ThemePref.mode = mode; settingsStore.setThemeMode(ThemePref.toString(mode)) }, modifier = Modifier.weight(1f)) { Text(label) }
                }
            }
        }

        // ── Language ──────────────────────────────────────────────────────
        Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 28.dp, bottom = 6.dp))
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // These literal codes are what setLanguage stores and what the language state is
            // compared against.
            val options = listOf(
                stringResource(R.string.settings_lang_system) to "system",
                stringResource(R.string.settings_lang_it) to "it",
                stringResource(R.string.settings_lang_en) to "en",
            )
            options.forEach { (label, value) ->
                val selected = language == value
                // Does nothing when the tapped option is already current, so pressing the filled
                // button never recreates the Activity. Otherwise the choice is stored before
                // recreate tears the Activity down. If the context is not an Activity, the cast
                // gives null, and only the store and local state change.
                fun applyLang() {
                    if (language != value) {
                        settingsStore.setLanguage(value)
                        language = value
                        (context as? android.app.Activity)?.recreate()
                    }
                }
                if (selected) {
                    Button(onClick = { applyLang() }, modifier = Modifier.weight(1f)) { Text(label) }
                } else {
                    OutlinedButton(onClick = { applyLang() }, modifier = Modifier.weight(1f)) { Text(label) }
                }
            }
        }

        // ── Updates ──────────────────────────────────────────────────────
        Text(stringResource(R.string.settings_updates), style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 28.dp, bottom = 4.dp))
        Row(
            Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.padding(end = 12.dp)) {
                Text(stringResource(R.string.settings_beta), style = MaterialTheme.typography.bodyLarge)
                Text(stringResource(R.string.settings_beta_hint), style = MaterialTheme.typography.bodySmall)
            }
            // There is no separate save step for this switch: every toggle updates local state and
            // the store together.
            Switch(
                checked = acceptBeta,
                onCheckedChange = { acceptBeta = it; settingsStore.setAcceptBeta(it) },
            )
        }

        // Only launches UpdateActivity with the intent from its newIntent; this screen neither
        // reads a result nor passes the beta flag.
        Button(
            onClick = {
                context.startActivity(com.torronex.app.ui.update.UpdateActivity.newIntent(context))
            },
            modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        ) { Text(stringResource(R.string.settings_check_updates)) }
    }
}
