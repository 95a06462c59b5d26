/*
 * Lets the user compare the installed app version with the versions a server reports for a stable
 * and a beta channel, and install either build. onCreate reads the server base URL and the beta
 * opt-in from settings, draws the Compose UI and starts fetchVersions; the UI then recomposes from
 * the mutable state fields that coroutines write. A download streams the APK into the cache and
 * then passes it to installApk. installApk either opens the system installer or parks the file in
 * pendingApk with a NeedPermission state, and onResume or a button retries it. The download state
 * enables the download buttons and chooses which status block DownloadStatus shows.
 */
package com.torronex.app.ui.update

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.torronex.app.R
import com.torronex.app.core.LocaleHelper
import com.torronex.app.core.SettingsStore
import com.torronex.app.ui.theme.TorroNexTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * In-app updater. Checks the server's /api/app/version, shows the installed version vs the
 * latest per channel, lets the user download the APK and hand it to the system installer.
 * When the "install unknown apps" permission is missing, the user is sent to the system
 * settings screen to grant it.
 */
class UpdateActivity : ComponentActivity() {
    /**
     * Set only by installApk, so the APK survives a trip to the settings screen and can be retried
     * from onResume or the "already allowed" button.
     */
    private var pendingApk: File? = null
    /**
     * Empty until onCreate fills it; both endpoint URLs are built by appending a path to it.
     */
    private var baseUrl: String = ""
    /**
     * Overwritten by startDownload and installApk before each use; it pairs with pendingApk for
     * retries.
     */
    private var pendingChannel: String = "beta"

    // versions reported by the server
    private val stableVer = mutableStateOf<String?>(null)
    private val betaVer = mutableStateOf<String?>(null)
    /**
     * When non-null, the whole version UI is replaced by this message and a close button, whatever
     * the version fields hold.
     */
    private val loadError = mutableStateOf<String?>(null)
    // beta opt-in, loaded from settings in onCreate
    private val acceptBeta = mutableStateOf(true)

    // 0 = STABLE tab, 1 = BETA tab.
    private val selectedTab = mutableIntStateOf(0)

    // download state
    private val download = mutableStateOf<DownloadState>(DownloadState.Idle)

    /**
     * Every getString call in this activity resolves against the context returned by
     * LocaleHelper.wrapFromSettings, because that context becomes the activity's base.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapFromSettings(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = SettingsStore(applicationContext)
        // Trailing slashes are removed so that appending "/api/app/version" or "/app?channel="
        // gives a single slash; for example "srv//" becomes "srv".
        baseUrl = store.baseUrl().trimEnd('/')
        // Loaded before the first composition and before fetchVersions, which reads it to
        // preselect the tab.
        acceptBeta.value = store.acceptBeta()
        setContent {
            TorroNexTheme {
                UpdateUi()
            }
        }
        // Until this coroutine sets a version or an error, the UI shows the checking text.
        fetchVersions()
    }

    override fun onResume() {
        super.onResume()
        // Back from the system installer without an install: the download can be started again.
        if (download.value == DownloadState.Installing) download.value = DownloadState.Idle
        // Returning from the "Install unknown apps" settings screen: auto-proceed if granted.
        if (pendingApk != null && canInstall() && download.value is DownloadState.NeedPermission) {
            installApk(pendingApk!!, pendingChannel)
        }
    }

    // ---------------- UI ----------------

    @Composable
    private fun UpdateUi() {
        // Recomputed on every recomposition of UpdateUi, because rememberInstalled does not use
        // remember.
        val installed = rememberInstalled()
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = getString(R.string.update_title),
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
            )
            Text(
                text = getString(R.string.update_current_fmt, installed),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(bottom = 16.dp),
            )

            val err = loadError.value
            // Branch order matters: an error wins over the checking text, and the tabs appear once
            // either version is non-null.
            when {
                err != null -> {
                    Text(err, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                        modifier = Modifier.padding(top = 24.dp))
                    Button(onClick = { finish() },
                        modifier = Modifier.padding(top = 20.dp)) {
                        Text(getString(R.string.close))
                    }
                }
                stableVer.value == null && betaVer.value == null -> {
                    Text(getString(R.string.update_checking), modifier = Modifier.padding(top = 24.dp))
                }
                else -> {
                    val tab = selectedTab.intValue
                    TabRow(selectedTabIndex = tab, modifier = Modifier.fillMaxWidth()) {
                        Tab(selected = tab == 0, onClick = { selectedTab.intValue = 0 },
                            text = { Text(getString(R.string.update_tab_stable)) })
                        Tab(selected = tab == 1, onClick = { selectedTab.intValue = 1 },
                            text = { Text(getString(R.string.update_tab_beta)) })
                    }
                    Column(Modifier.fillMaxWidth().padding(top = 24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally) {
                        // Only the selected tab is composed, so each tab's composable runs only
                        // while it is visible.
                        if (tab == 0) StableTab(installed) else BetaTab(installed)
                    }
                    // Drawn under whichever tab is selected, because download state is shared by
                    // both channels.
                    DownloadStatus()
                }
            }
            TextButton(onClick = { finish() },
                modifier = Modifier.padding(top = 24.dp)) {
                Text(getString(R.string.close))
            }
        }
    }

    @Composable
    private fun StableTab(installed: String) {
        // With no stable version, "—" is shown and compared; it never equals a real version name,
        // so the download button appears.
        val v = stableVer.value ?: "—"
        Text(getString(R.string.update_channel_version_fmt, v), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        // Error counts as idle so a failed download or install can be retried; Downloading,
        // NeedPermission and Installing disable the button.
        val idle = download.value.let { it is DownloadState.Idle || it is DownloadState.Error }
        // A plain case-insensitive string match with no ordering: "2.0-RC" equals "2.0-rc", but a
        // server version older than the installed one still offers a download.
        if (installed.equals(v, ignoreCase = true)) {
            Text(getString(R.string.update_uptodate), color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
        } else {
            Button(onClick = { startDownload("stable") }, enabled = idle,
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp)) {
                Text(getString(R.string.update_download))
            }
        }
    }

    @Composable
    private fun BetaTab(installed: String) {
        val v = betaVer.value ?: "—"
        Text(getString(R.string.update_channel_version_fmt, v), fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium)
        val idle = download.value.let { it is DownloadState.Idle || it is DownloadState.Error }
        // Opt-in toggle, persisted to settings
        Row(Modifier.fillMaxWidth().padding(top = 16.dp), horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            Text(getString(R.string.settings_beta), style = MaterialTheme.typography.bodyLarge)
            // Each toggle writes the setting at once through a new SettingsStore; it does not
            // change the selected tab.
            Switch(checked = acceptBeta.value, onCheckedChange = {
                acceptBeta.value = it; SettingsStore(applicationContext).setAcceptBeta(it)
            })
        }
        // When opted out, the beta tab shows no download button, so startDownload("beta") can only
        // come from here while opted in.
        if (acceptBeta.value) {
            if (installed.equals(v, ignoreCase = true)) {
                Text(getString(R.string.update_uptodate), color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 12.dp))
            } else {
                Button(onClick = { startDownload("beta") }, enabled = idle,
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp)) {
                    Text(getString(R.string.update_download))
                }
            }
        } else {
            Text(getString(R.string.update_beta_locked), color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 12.dp))
        }
    }

    @Composable
    private fun DownloadStatus() {
        when (val s = download.value) {
            is DownloadState.Downloading -> {
                Text(getString(R.string.update_downloading_fmt, s.pct), modifier = Modifier.padding(top = 20.dp, bottom = 12.dp))
                // The progress bar takes a fraction, so a pct of 45 draws at 0.45.
                LinearProgressIndicator(progress = { s.pct / 100f }, modifier = Modifier.fillMaxWidth())
            }
            DownloadState.NeedPermission -> {
                Text(getString(R.string.update_permission_needed), textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 20.dp))
                Button(onClick = { openInstallSettings() }, modifier = Modifier.fillMaxWidth().padding(top = 12.dp)) {
                    Text(getString(R.string.update_allow_install))
                }
                // installApk checks canInstall again, so if permission is still missing the state
                // simply stays NeedPermission.
                TextButton(onClick = { pendingApk?.let { installApk(it, pendingChannel) } },
                    modifier = Modifier.padding(top = 6.dp)) {
                    Text(getString(R.string.update_already_allowed))
                }
            }
            DownloadState.Installing -> {
                Text(getString(R.string.update_installing), modifier = Modifier.padding(top = 20.dp))
            }
            is DownloadState.Error -> {
                Text(s.message, color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                    modifier = Modifier.padding(top = 20.dp))
            }
            DownloadState.Idle -> {}
        }
    }

    @Composable
    private fun rememberInstalled(): String = try {
        // A null versionName or a lookup failure both yield "", which never matches a server
        // version.
        packageManager.getPackageInfo(packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }

    // ---------------- version check + download ----------------

    private fun fetchVersions() {
        lifecycleScope.launch {
            // A thrown exception and a non-2xx response (null) produce the same message, which
            // includes baseUrl.
            val json = try { fetchVersionJson() } catch (_: Exception) { null }
            if (json == null) {
                loadError.value = getString(R.string.update_err_server_fmt, baseUrl)
                return@launch
            }
            // stable is either {stable:{version:...}} or flat {version:...}
            stableVer.value = json.optJSONObject("stable")?.optString("version")
                ?: json.optString("version").takeIf { it.isNotBlank() }
            betaVer.value = json.optJSONObject("beta")?.optString("version")
                ?: json.optString("version").takeIf { it.isNotBlank() }  // servers without a beta channel → fall back to the flat version
            // Preselect BETA when the user has it enabled, otherwise STABLE.
            selectedTab.intValue = if (acceptBeta.value) 1 else 0
        }
    }

    private fun startDownload(channel: String) {
        pendingChannel = channel
        // Set synchronously, before the coroutine runs, so the download buttons disable at once
        // and a second tap cannot start a parallel download.
        download.value = DownloadState.Downloading(0)
        lifecycleScope.launch {
            val apk = try {
                // downloadApk calls this callback on the main dispatcher, so the state writes
                // happen on the UI thread.
                downloadApk(channel) { pct -> download.value = DownloadState.Downloading(pct) }
            } catch (e: Exception) {
                // Any failure, including the "HTTP nnn" exception for a non-2xx response, becomes
                // an Error state with that text; this re-enables the download button.
                download.value = DownloadState.Error(getString(R.string.update_download_failed_fmt, e.message ?: ""))
                return@launch
            }
            installApk(apk, channel)
        }
    }

    /**
     * Below API 26 there is no per-app install permission to query, so installing is treated as
     * allowed.
     */
    private fun canInstall(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || packageManager.canRequestPackageInstalls()

    private fun installApk(apk: File, channel: String) {
        // Stored before the permission check, so a NeedPermission result can be resumed later with
        // the same file and channel.
        pendingApk = apk; pendingChannel = channel
        if (!canInstall()) {
            download.value = DownloadState.NeedPermission
            return
        }
        // Set before launching the installer; onResume turns Installing back into Idle when the
        // user returns.
        download.value = DownloadState.Installing
        try {
            // FileProvider throws if no provider has this authority or if the file lies outside
            // its configured paths; the catch turns that into an Error state.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", apk)
            val i = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                // The read grant lets the installer open the content URI; NEW_TASK starts it in
                // its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(i)
        } catch (e: Exception) {
            download.value = DownloadState.Error(getString(R.string.update_install_failed_fmt, e.message ?: ""))
        }
    }

    private fun openInstallSettings() {
        try {
            // Opens the per-app "install unknown apps" page for this package; if no activity
            // handles it, it falls back to the general security settings, and a second failure is
            // ignored, leaving the state at NeedPermission.
            startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName")))
        } catch (_: Exception) {
            try { startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS)) } catch (_: Exception) {}
        }
    }

    /**
     * Returns null only for a non-2xx status; timeouts, I/O errors and malformed JSON throw and
     * are caught by fetchVersions.
     */
    private suspend fun fetchVersionJson(): JSONObject? = withContext(Dispatchers.IO) {
        val conn = (URL("$baseUrl/api/app/version").openConnection() as HttpURLConnection).apply {
            connectTimeout = 6000; readTimeout = 6000
            setRequestProperty("Connection", "close")
        }
        try {
            // Reading responseCode sends the request, so the status is checked before the body is
            // read.
            if (conn.responseCode !in 200..299) return@withContext null
            JSONObject(conn.inputStream.bufferedReader().use { it.readText() })
        } finally { conn.disconnect() }
    }

    /** Streams /app?channel=… to a FileProvider-shareable cache file, reporting % progress.
     *  Returns the file. */
    private suspend fun downloadApk(channel: String, onProgress: (Int) -> Unit): File = withContext(Dispatchers.IO) {
        // The file is named per channel, so a repeat download for the same channel overwrites the
        // earlier file.
        val dir = File(cacheDir, "updates").apply { mkdirs() }
        val out = File(dir, "torronex-$channel.apk")
        val conn = (URL("$baseUrl/app?channel=$channel").openConnection() as HttpURLConnection).apply {
            connectTimeout = 8000; readTimeout = 20000
            setRequestProperty("Connection", "close")
        }
        try {
            if (conn.responseCode !in 200..299) throw Exception("HTTP ${conn.responseCode}")
            // contentLengthLong is -1 when the server sends no length; then no progress is
            // reported and the bar stays at 0.
            val total = conn.contentLengthLong
            var read = 0L
            conn.inputStream.use { input ->
                out.outputStream().use { o ->
                    val buf = ByteArray(64 * 1024)
                    var n: Int
                    var lastPct = -1
                    while (input.read(buf).also { n = it } >= 0) {
                        o.write(buf, 0, n)
                        read += n
                        if (total > 0) {
                            // Computed in Long so that read*100 cannot overflow; 3,276,800 bytes
                            // of 6,553,600 gives 50.
                            val pct = (read * 100 / total).toInt()
                            // Progress is posted only when the whole percentage changes, so there
                            // are at most 101 switches to the main thread per download.
                            if (pct != lastPct) { lastPct = pct; withContext(Dispatchers.Main) { onProgress(pct) } }
                        }
                    }
                }
            }
        } finally { conn.disconnect() }
        // Returned only after both streams have closed, so the installer sees the complete file.
        out
    }

    companion object {
        /**
         * FLAG_ACTIVITY_NEW_TASK lets callers start this activity from a context that is not an
         * activity.
         */
        fun newIntent(ctx: Context) = Intent(ctx, UpdateActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
