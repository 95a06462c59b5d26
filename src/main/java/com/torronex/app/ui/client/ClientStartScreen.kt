/*
 * Lets a client start a machine session by scanning a QR code or by submitting typed text. Both
 * paths end in startSession, which derives a serial, calls repository.machineSession in a
 * coroutine and hands the returned token and serial to onSession. The remembered loading and error
 * states are shared by both paths: loading disables both buttons while a request runs, and error
 * shows the latest failure until the text is edited or a new attempt begins.
 */
package com.torronex.app.ui.client

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.torronex.app.R
import com.torronex.app.core.QrPayload
import com.torronex.app.data.MachineRepository
import kotlinx.coroutines.launch

@Composable
fun ClientStartScreen(
    repository: MachineRepository = MachineRepository(),
    onSession: (token: String, serial: String) -> Unit,
    onBack: () -> Unit = {}
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The field starts with a JSON payload rather than empty text, so the manual button is enabled
    // on first display.
    var serialInput by remember { mutableStateOf("{\"shopId\":\"SHOP-01\",\"machineId\":\"70277770\"}") }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Takes text from either the scanner or the field and sends the untrimmed raw text plus the
    // derived serial to the repository.
    fun startSession(raw: String) {
        error = null
        // When parsing gives no machineId, the trimmed raw text is used instead, so "  ABC "
        // becomes "ABC".
        val serial = QrPayload.parse(raw)?.machineId ?: raw.trim()
        // Whitespace-only input ends here with an error, before any request is made.
        if (serial.isBlank()) {
            error = context.getString(R.string.error_invalid_qr)
            return
        }
        // Set before launching so both buttons are disabled at once, which keeps a second tap from
        // starting a duplicate request.
        loading = true
        scope.launch {
            repository.machineSession(raw, serial)
                .onSuccess { session ->
                    loading = false
                    // The serial from the repository is preferred; the locally derived one fills
                    // in only when that is blank.
                    onSession(session.token, session.serial.ifBlank { serial })
                }
                .onFailure {
                    loading = false
                    // A failure with a null message leaves error null, so the spinner disappears
                    // and no error text is shown.
                    error = it.message
                }
        }
    }

    // A cancelled scan returns null contents and is ignored, so no session attempt or error
    // follows.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        result.contents?.let { startSession(it) }
    }

    fun launchScanner() {
        // Limits the scanner to QR codes and leaves rotation free.
        val options = ScanOptions().apply {
            setDesiredBarcodeFormats(ScanOptions.QR_CODE)
            setPrompt(context.getString(R.string.scan_prompt))
            setBeepEnabled(true)
            setOrientationLocked(false)
        }
        scanLauncher.launch(options)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(stringResource(R.string.client_start_title), style = MaterialTheme.typography.headlineSmall)
        Text(
            text = stringResource(R.string.client_start_subtitle),
            modifier = Modifier.padding(top = 8.dp, bottom = 20.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium
        )
        Button(
            onClick = { launchScanner() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !loading
        ) {
            Text(stringResource(R.string.scan_qr_button))
        }
        Text(
            text = stringResource(R.string.client_start_manual_hint),
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
            style = MaterialTheme.typography.bodySmall
        )
        // Editing clears any shown error, so a stale failure never sits next to new input.
        OutlinedTextField(
            value = serialInput,
            onValueChange = {
                serialInput = it
                error = null
            },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true
        )
        OutlinedButton(
            onClick = { startSession(serialInput) },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 8.dp),
            enabled = serialInput.isNotBlank() && !loading
        ) {
            Text(stringResource(R.string.client_start_use_payload))
        }
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 20.dp))
        }
        error?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 20.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 24.dp)) {
            Text(stringResource(R.string.back))
        }
    }
}
