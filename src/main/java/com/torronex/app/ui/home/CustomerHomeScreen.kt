/*
 * Runs a four-step customer support wizard: pick a machine, look up an error code with its
 * checklist, leave contact details with optional cleaning photos, then show a result screen.
 * CustomerHomeScreen holds all wizard state in remembered Compose state. It passes values and
 * setter lambdas into the stateless Step composables and the behaviour helpers below, which
 * validate input, call the repositories in coroutines on the screen's scope and move the step
 * forward. The integer step chooses which Step composable is shown. The serial chosen in the first
 * step is carried into every later repository call.
 */
package com.torronex.app.ui.home

import android.content.Context
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddAPhoto
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.res.stringResource
import com.google.firebase.messaging.FirebaseMessaging
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import com.torronex.app.R
import com.torronex.app.core.QrPayload
import com.torronex.app.data.DeviceRepository
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.model.CwInfo
import com.torronex.app.data.model.SupportContent
import com.torronex.app.ui.common.NetworkImage
import com.torronex.app.ui.common.openExternal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Wizard step ids in the order the customer moves through them; the when block in
 * CustomerHomeScreen switches on these values.
 */
private const val STEP_MACHINE = 0
private const val STEP_CODE = 1
private const val STEP_CONTACT = 2
private const val STEP_DONE = 3

/**
 * Entry composable for the customer flow; token is passed to every repository call, and a
 * non-blank initialSerial skips machine selection.
 */
@Composable
fun CustomerHomeScreen(
    token: String,
    initialSerial: String = "",
    repository: RequestRepository = RequestRepository(),
    deviceRepo: DeviceRepository = DeviceRepository(),
    onBack: () -> Unit = {}
) {
    // Used for string resources, the content resolver and package info in the helpers, which are
    // not composables.
    val context: Context = LocalContext.current
    // The scope is tied to this composable, so lookups, uploads and submits started here are
    // cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The installed app version, reported with the device registration.
    val appVersion = remember {
        // versionName can be null, so it becomes empty; any failure while reading package info
        // also yields an empty string, and remember reads it only once.
        try { context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty() }
        catch (_: Exception) { "" }
    }

    // A serial handed in from outside starts the wizard on the error-code step, for example
    // initialSerial "M1" gives STEP_CODE.
    var step by remember { mutableStateOf(if (initialSerial.isNotBlank()) STEP_CODE else STEP_MACHINE) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Wizard state, carried across steps.
    var serial by remember { mutableStateOf(initialSerial) }
    // Text field contents for manual entry; setMachine runs it through QrPayload.parse, so it must
    // hold the same payload a scanned code would.
    var machineInput by remember { mutableStateOf("{\"shopId\":\"SHOP-01\",\"machineId\":\"DEMO-001\"}") }
    var errorCode by remember { mutableStateOf("") }
    var content by remember { mutableStateOf<SupportContent?>(null) }
    // One flag per checklist step, filled by loadContent with false for each step of the loaded
    // content, so checks[i] matches content.steps[i].
    val checks = remember { mutableStateListOf<Boolean>() }
    var resolved by remember { mutableStateOf(false) }

    // Contact step inputs.
    var problemDescription by remember(token) { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var available by remember { mutableStateOf(false) }
    // URLs returned by uploadMedia, in upload order; the photo row and submitRequest read this
    // list.
    val cleaningPhotos = remember { mutableStateListOf<String>() }
    var uploadingPhoto by remember { mutableStateOf(false) }

    // What the company has registered to this machine, fetched on lookup.
    var cwInfo by remember { mutableStateOf<CwInfo?>(null) }
    // Set once a mismatch report succeeds; setMachine sets it back to false whenever a new machine
    // is chosen.
    var mismatchSent by remember { mutableStateOf(false) }

    var requestNumber by remember { mutableStateOf("") }
    // Starts empty and is filled only when the Firebase token task succeeds, so a request sent
    // before then carries an empty device token.
    var fcmToken by remember { mutableStateOf("") }

    // FCM token, sent along with a new request.
    LaunchedEffect(Unit) {
        // The listener writes into Compose state, so a token that arrives late still reaches the
        // next submit; a failed task leaves the value empty.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { fcmToken = it }
    }

    // GetContent returns null when the picker is cancelled, and in that case nothing changes.
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Disables the add-photo and submit buttons until the upload coroutine finishes, and
        // clears any earlier error.
        uploadingPhoto = true; error = null
        scope.launch {
            // Reads the whole image into memory; use closes the stream, and a null stream from the
            // resolver leads to the read-error message.
            val bytes = context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes()
            }
            if (bytes == null) {
                uploadingPhoto = false; error = context.getString(R.string.photo_read_error); return@launch
            }
            // Sends the image as single-line Base64 (NO_WRAP) under a timestamped name, for
            // example clean_1700000000000.jpg; the returned URL is appended to cleaningPhotos.
            repository.uploadMedia(token, "clean_${System.currentTimeMillis()}.jpg", Base64.encodeToString(bytes, Base64.NO_WRAP))
                .onSuccess { url -> cleaningPhotos.add(url) }
                .onFailure { e -> error = e.message }
            // Runs after either outcome, so the upload spinner never stays on after a failure.
            uploadingPhoto = false
        }
    }

    // contents is null when the scan is cancelled; scanned text then goes through the same
    // setMachine path as manual entry.
    val scanLauncher = rememberLauncherForActivityResult(ScanContract()) { result ->
        val raw = result.contents ?: return@rememberLauncherForActivityResult
        setMachine(context, scope, { error = it }, { serial = it }, { step = it }, { cwInfo = it }, { mismatchSent = it }, repository, token, raw)
    }

    // A machine handed in from outside: load its registration right away.
    LaunchedEffect(Unit) {
        // Keyed on Unit, so this runs once on entry; a failed lookup is ignored and cwInfo stays
        // null, which hides the registration block.
        if (initialSerial.isBlank()) return@LaunchedEffect
        repository.cwInfo(token, initialSerial).onSuccess { cwInfo = it }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Screen title, shown above every step.
        Text(stringResource(R.string.customer_home_title), style = MaterialTheme.typography.headlineSmall)
        // The machine label stays visible on every step except the result screen, including after
        // returning to machine selection, because serial is kept.
        if (serial.isNotBlank() && step != STEP_DONE) {
            Text(
                stringResource(R.string.machine_label_fmt, serial),
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp, bottom = 16.dp),
            )
        }

        // Only one step is composed at a time; state for the other steps stays in the remembered
        // variables above.
        when (step) {
            STEP_MACHINE -> Step1Machine(
                machineInput = machineInput, onMachineInput = { machineInput = it; error = null },
                onScan = {
                    scanLauncher.launch(ScanOptions().apply {
                        // Restricts the scanner to QR codes; with orientation unlocked the camera
                        // view follows device rotation.
                        setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        setPrompt(context.getString(R.string.scan_prompt))
                        setBeepEnabled(true); setOrientationLocked(false)
                    })
                },
                onUse = { setMachine(context, scope, { error = it }, { serial = it }, { step = it }, { cwInfo = it }, { mismatchSent = it }, repository, token, machineInput) },
                loading = loading,
            )
            // The error-code step gets the current values plus callbacks; each callback reads the
            // latest state when it is invoked.
            STEP_CODE -> Step2Code(
                context = context,
                cwInfo = cwInfo, mismatchSent = mismatchSent,
                onReportMismatch = {
                    scope.launch {
                        // Success swaps the report button for the confirmation text; failure shows
                        // the message in the shared error line.
                        repository.reportCwMismatch(token, serial)
                            .onSuccess { mismatchSent = true }
                            .onFailure { error = it.message }
                    }
                },
                errorCode = errorCode, onErrorCode = { errorCode = it; error = null },
                content = content, checks = checks, loading = loading,
                onLoad = { loadContent(checks, context, scope, { error = it }, { content = it }, { loading = it }, repository, token, errorCode, serial) },
                onResolved = { markResolved(scope, { resolved = it }, { step = it }, repository, token, errorCode, serial) },
                onDidntHelp = { goToContact(checks, context, content, { error = it }, { step = it }) },
                onChangeMachine = { step = STEP_MACHINE },
            )
            // Each edit clears the shared error so a stale validation message disappears as the
            // user corrects input.
            STEP_CONTACT -> Step3Contact(
                problemDescription = problemDescription, onProblemDescription = { problemDescription = it; error = null },
                email = email, onEmail = { email = it; error = null },
                phone = phone, onPhone = { phone = it; error = null },
                available = available, onAvailable = { available = it; error = null },
                cleaningPhotos = cleaningPhotos, loading = loading, uploadingPhoto = uploadingPhoto,
                onAddPhoto = { openPicker(photoPicker) },
                onRemovePhoto = { index -> if (index in cleaningPhotos.indices) cleaningPhotos.removeAt(index) },
                onSubmit = { submitRequest(context, scope, problemDescription, { error = it }, available, email, phone, { loading = it }, repository, token, checks, cleaningPhotos, fcmToken, { requestNumber = it }, errorCode, serial, { step = it }, deviceRepo, appVersion) },
                onCancel = { step = STEP_CODE },
            )
            // Going back to the start resets the request fields and photos, but keeps serial,
            // cwInfo, mismatchSent, machineInput and checks; loadContent clears checks on the next
            // lookup.
            STEP_DONE -> Step4Done(
                resolved = resolved,
                requestNumber = requestNumber,
                onBackToStart = {
                    step = STEP_MACHINE
                    content = null
                    errorCode = ""
                    email = ""
                    phone = ""
                    problemDescription = ""
                    available = false
                    requestNumber = ""
                    resolved = false
                    cleaningPhotos.clear()
                },
            )
        }

        // Shared spinner for loadContent and submitRequest, drawn under whichever step is active.
        if (loading) {
            CircularProgressIndicator(modifier = Modifier.padding(top = 20.dp))
        }
        // One error line is shared by all steps and helpers; the last setError call wins.
        if (error != null) {
            Text(
                error!!,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
                modifier = Modifier.padding(top = 20.dp),
            )
        }
        // Shown beneath the wizard on every step, for the same token.
        CustomerWorkOrderHistory(token)
        // Only calls onBack; this composable clears no session state itself.
        TextButton(onClick = onBack, modifier = Modifier.padding(top = 28.dp)) { Text(stringResource(R.string.logout)) }
    }
}

/** Scan button + device-ID manual entry. */
@Composable
private fun Step1Machine(
    machineInput: String,
    onMachineInput: (String) -> Unit,
    onScan: () -> Unit,
    onUse: () -> Unit,
    loading: Boolean,
) {
    // Step heading above the scan button.
    Text(
        stringResource(R.string.identify_machine),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 8.dp),
    )
    // Primary action: scan the machine's QR code.
    androidx.compose.material3.Button(
        onClick = onScan,
        modifier = Modifier.fillMaxWidth(),
        enabled = !loading,
    ) {
        // Decorative icon with no content description; the text next to it labels the button.
        Icon(Icons.Filled.QrCodeScanner, contentDescription = null)
        Text(stringResource(R.string.scan_setup_qr), modifier = Modifier.padding(start = 8.dp))
    }
    // Without a QR code, the device ID can be typed in here.
    Text(
        stringResource(R.string.client_start_manual_hint),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
    )
    // Free-text entry; onMachineInput also clears the shared error.
    OutlinedTextField(
        value = machineInput,
        onValueChange = onMachineInput,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.client_device_id_label)) },
        singleLine = true,
    )
    // Enabled as soon as the field has non-blank text; whether the text parses is checked only in
    // setMachine.
    OutlinedButton(
        onClick = onUse,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = machineInput.isNotBlank(),
    ) { Text(stringResource(R.string.use_this_machine)) }
}

/** Error-code entry + checklist support view. */
@Composable
private fun Step2Code(
    context: Context,
    cwInfo: CwInfo?,
    mismatchSent: Boolean,
    onReportMismatch: () -> Unit,
    errorCode: String,
    onErrorCode: (String) -> Unit,
    content: SupportContent?,
    checks: SnapshotStateList<Boolean>,
    loading: Boolean,
    onLoad: () -> Unit,
    onResolved: () -> Unit,
    onDidntHelp: () -> Unit,
    onChangeMachine: () -> Unit,
) {
    // Who the company has registered to this machine, under the title.
    cwInfo?.let { info ->
        Column(modifier = Modifier.fillMaxWidth().padding(bottom = 14.dp)) {
            // Caption above the registration summary built below.
            Text(stringResource(R.string.machine_registered_to), style = MaterialTheme.typography.bodySmall)
            Text(
                buildString {
                    // Builds one line from the registration parts; a blank company shows a dash
                    // and blank parts are left out, so company "A", configuration "" and territory
                    // "B" give "A · B".
                    append(info.companyName.ifBlank { "—" })
                    if (info.configurationName.isNotBlank()) append(" · ${info.configurationName}")
                    if (info.territoryName.isNotBlank()) append(" · ${info.territoryName}")
                },
                style = MaterialTheme.typography.titleSmall,
                modifier = Modifier.padding(top = 2.dp),
            )
            // After a successful report the button is replaced by a confirmation, which prevents a
            // second report for the same machine.
            if (mismatchSent) {
                Text(
                    stringResource(R.string.mismatch_sent),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 4.dp),
                )
            } else {
                TextButton(onClick = onReportMismatch, modifier = Modifier.padding(top = 2.dp)) {
                    Text(stringResource(R.string.mismatch_report))
                }
            }
        }
    }

    // The code is trimmed only when loaded or sent, not while typing.
    OutlinedTextField(
        value = errorCode, onValueChange = onErrorCode,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.error_code_label)) },
        singleLine = true,
    )
    // Disabled while any request is loading, so lookups cannot overlap.
    OutlinedButton(
        onClick = onLoad,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        enabled = !loading,
    ) { Text(stringResource(R.string.get_help_link)) }

    // Everything below, including the resolved/not-resolved buttons, appears only after a
    // successful lookup.
    if (content != null) {
        // Title such as the formatted code, then " · " plus severity when present, then " · LIVE"
        // when content.live is true.
        Text(
            stringResource(R.string.error_title_fmt, content.code) +
                (if (content.severity.isNotBlank()) " · ${content.severity}" else "") +
                (if (content.live) " · LIVE" else ""),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 16.dp),
        )
        // A blank description falls back to a localized placeholder.
        Text(
            content.description.ifBlank { stringResource(R.string.no_description) },
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(top = 4.dp),
        )
        // With no steps, goToContact skips the checklist check, so the customer can ask for help
        // directly.
        if (content.steps.isEmpty()) {
            Text(stringResource(R.string.no_checklist), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 8.dp))
        } else {
            // Each checklist step gets a checkbox bound to checks at the same index.
            content.steps.forEachIndexed { i, s ->
                Column(modifier = Modifier.fillMaxWidth().padding(top = 8.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // getOrElse and the size guard keep rendering and toggling in bounds even
                        // if checks is shorter than steps.
                        Checkbox(
                            checked = checks.getOrElse(i) { false },
                            onCheckedChange = { v -> if (i < checks.size) checks[i] = v },
                        )
                        // Step text next to its checkbox.
                        Text(s.text, style = MaterialTheme.typography.bodyMedium)
                    }
                    // Media of type "video" opens in an external app; any other type is drawn
                    // inline as an image.
                    s.media.forEach { m ->
                        if (m.type == "video") {
                            // Indented by 44 dp to line up under the step text.
                            OutlinedButton(
                                onClick = { openExternal(context, m.url) },
                                modifier = Modifier.fillMaxWidth().padding(start = 44.dp, top = 6.dp),
                            ) { Text(stringResource(R.string.watch_step_video)) }
                        } else {
                            // Inline media image, indented like the video button and with rounded
                            // corners.
                            NetworkImage(
                                m.url,
                                modifier = Modifier.fillMaxWidth().padding(start = 44.dp, top = 6.dp).clip(RoundedCornerShape(10.dp)),
                            )
                        }
                    }
                }
            }
        }
        // Question leading into the two outcome buttons below.
        Text(
            stringResource(R.string.problem_resolved_q),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
        )
        // Goes straight to the result screen via markResolved without checking the checklist.
        androidx.compose.material3.Button(
            onClick = onResolved,
            modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
            enabled = !loading,
        ) {
            // Label for the resolved outcome.
            Text(stringResource(R.string.yes_resolved))
        }
        // Goes to the contact step only when every checklist box is ticked (see goToContact).
        OutlinedButton(
            onClick = onDidntHelp,
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            enabled = !loading,
        ) {
            // Label for the unresolved outcome.
            Text(stringResource(R.string.no_request_help))
        }
    }
    // Only switches the step back; the serial and loaded content stay until a new machine is set.
    TextButton(onClick = onChangeMachine) { Text(stringResource(R.string.change_machine)) }
}

/** Contact details, availability, cleaning photos, and the request. */
@Composable
private fun Step3Contact(
    problemDescription: String,
    onProblemDescription: (String) -> Unit,
    email: String,
    onEmail: (String) -> Unit,
    phone: String,
    onPhone: (String) -> Unit,
    available: Boolean,
    onAvailable: (Boolean) -> Unit,
    cleaningPhotos: List<String>,
    loading: Boolean,
    uploadingPhoto: Boolean,
    onAddPhoto: () -> Unit,
    onRemovePhoto: (Int) -> Unit,
    onSubmit: () -> Unit,
    onCancel: () -> Unit,
) {
    // Heading for the contact step.
    Text(
        stringResource(R.string.where_callback),
        style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
    // Centred explanation under the heading.
    Text(
        stringResource(R.string.callback_subtitle),
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(bottom = 12.dp),
        textAlign = TextAlign.Center,
    )

    // Input longer than 4000 characters, for example a pasted text, is cut to its first 4000
    // characters before it reaches state.
    OutlinedTextField(
        value = problemDescription,
        onValueChange = { onProblemDescription(it.take(4000)) },
        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
        label = { Text(stringResource(R.string.describe_problem)) },
        minLines = 3,
    )

    // Either email or phone is enough; submitRequest rejects the request only when both are blank.
    OutlinedTextField(
        value = email, onValueChange = onEmail,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.email_label)) },
        singleLine = true,
    )
    // Phone is trimmed only when the request is sent.
    OutlinedTextField(
        value = phone, onValueChange = onPhone,
        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        label = { Text(stringResource(R.string.phone_label)) },
        singleLine = true,
    )

    // submitRequest refuses to send until this box is ticked.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Bound directly to available; each toggle also clears the shared error.
        Checkbox(checked = available, onCheckedChange = onAvailable)
        Text(stringResource(R.string.confirm_availability_check), style = MaterialTheme.typography.bodyMedium)
    }

    // Heading for the optional photo section.
    Text(
        stringResource(R.string.cleaning_photos_q),
        style = MaterialTheme.typography.titleSmall,
        modifier = Modifier.padding(top = 18.dp, bottom = 2.dp),
    )
    // The thumbnail row is composed only once at least one photo has been uploaded.
    if (cleaningPhotos.isNotEmpty()) {
        // Scrolls sideways so any number of thumbnails fits in one row.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(top = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The index passed to onRemovePhoto is the position at composition time; the parent
            // checks it is in range before removing.
            cleaningPhotos.forEachIndexed { i, url ->
                Box(modifier = Modifier.size(88.dp)) {
                    // Cropped to fill the 88 dp square.
                    NetworkImage(
                        url,
                        modifier = Modifier.size(88.dp).clip(RoundedCornerShape(8.dp)),
                        contentScale = ContentScale.Crop,
                    )
                    // Remove control placed in the top-right corner of each thumbnail.
                    TextButton(onClick = { onRemovePhoto(i) }, modifier = Modifier.align(Alignment.TopEnd)) {
                        // Label for the remove control.
                        Text(stringResource(R.string.remove))
                    }
                }
            }
        }
    }
    // Disabled during an upload, so only one photo is uploaded at a time.
    OutlinedButton(onClick = onAddPhoto, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), enabled = !uploadingPhoto) {
        // The icon is replaced by a small spinner while uploading.
        if (uploadingPhoto) {
            // Small spinner sized to fit inside the button.
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
        } else {
            // Decorative icon shown when no upload is running.
            Icon(Icons.Filled.AddAPhoto, contentDescription = null)
        }
        // Label text is the same in both states.
        Text(stringResource(R.string.add_photo), modifier = Modifier.padding(start = 8.dp))
    }

    // Blocked while a request or a photo upload is running, so a photo still uploading cannot be
    // left out of the request.
    androidx.compose.material3.Button(
        onClick = onSubmit,
        modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        enabled = !loading && !uploadingPhoto,
    ) { Text(stringResource(R.string.submit_request)) }

    // Returns to the error-code step with all contact inputs kept.
    TextButton(onClick = onCancel) { Text(stringResource(R.string.return_to_main)) }
}

/** Goodbye / confirmation screen. */
@Composable
private fun Step4Done(resolved: Boolean, requestNumber: String, onBackToStart: () -> Unit) {
    // resolved chooses between the self-resolved texts and the request-sent texts.
    Text(
        stringResource(if (resolved) R.string.resolved_title else R.string.request_sent_title),
        style = MaterialTheme.typography.headlineSmall,
        modifier = Modifier.padding(top = 40.dp),
    )
    // Request number shown after submit (REQ-000123).
    if (!resolved && requestNumber.isNotBlank()) {
        // Shown only for a sent request with a number, for example "REQ-000123".
        Text(
            requestNumber,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
    // Body text, chosen by the same resolved flag as the title.
    Text(
        stringResource(if (resolved) R.string.resolved_body else R.string.request_sent_body),
        style = MaterialTheme.typography.bodyMedium,
        modifier = Modifier.padding(top = 12.dp),
        textAlign = TextAlign.Center,
    )
    // Runs the reset callback that CustomerHomeScreen supplies.
    OutlinedButton(onClick = onBackToStart, modifier = Modifier.fillMaxWidth().padding(top = 24.dp)) {
        // Label for the restart button.
        Text(stringResource(R.string.back_to_start))
    }
}

// --- Behaviour helpers ---

private fun setMachine(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    setError: (String?) -> Unit,
    setSerial: (String) -> Unit,
    setStep: (Int) -> Unit,
    setCwInfo: (CwInfo?) -> Unit,
    setMismatch: (Boolean) -> Unit,
    repository: RequestRepository,
    token: String,
    raw: String,
) {
    // Clears the old error before parsing, so a valid payload leaves no stale message.
    setError(null)
    // Scanned and typed text both go through the same parser; a null result means the text was not
    // accepted.
    val payload = QrPayload.parse(raw)
    // On an invalid payload the step and serial stay unchanged and only the error is shown.
    if (payload == null) {
        setError(context.getString(R.string.error_invalid_qr_payload)); return
    }
    // Only the machineId from the payload is kept as the serial for all later calls.
    setSerial(payload.machineId); setStep(STEP_CODE)
    // Clears the previous machine's registration and report flag before the new lookup, so old
    // data is never shown for the new serial.
    setCwInfo(null); setMismatch(false)
    // Load what the company has registered to this machine.
    scope.launch { repository.cwInfo(token, payload.machineId).onSuccess { setCwInfo(it) } }
}

/**
 * Looks up support content for the trimmed error code on the current serial and rebuilds checks to
 * match its steps.
 */
private fun loadContent(
    checks: SnapshotStateList<Boolean>,
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    setError: (String?) -> Unit,
    setContent: (SupportContent?) -> Unit,
    setLoading: (Boolean) -> Unit,
    repository: RequestRepository,
    token: String,
    errorCode: String,
    serial: String,
) {
    // Resets the error, content and checklist first, so a failed or empty lookup never leaves the
    // previous code's checklist on screen.
    setError(null); setContent(null); checks.clear()
    // Surrounding spaces are dropped, so " E12 " is looked up as "E12".
    val code = errorCode.trim()
    // A blank code stops here with an error and no request, and loading is never turned on.
    if (code.isEmpty()) { setError(context.getString(R.string.error_enter_error_code)); return }
    // Turns on the shared spinner and disables the lookup and outcome buttons until the coroutine
    // ends.
    setLoading(true)
    // The request runs on the screen's scope; the spinner is cleared after either outcome.
    scope.launch {
        // The lookup uses both the machine serial and the trimmed code.
        repository.supportContent(token, serial, code)
            .onSuccess {
                // The content is set first, then one false flag per step, for example 3 steps give
                // [false, false, false].
                setContent(it)
                // Adds one unticked flag per step, so checks.size equals the step count.
                repeat(it.steps.size) { checks.add(false) }
            }
            .onFailure { setError(it.message) }
        // Reached after success or failure, so the buttons are enabled again.
        setLoading(false)
    }
}

/**
 * Moves to the contact step only when the loaded checklist is fully ticked.
 */
private fun goToContact(
    checks: SnapshotStateList<Boolean>,
    context: Context,
    content: SupportContent?,
    setError: (String?) -> Unit,
    setStep: (Int) -> Unit,
) {
    // Does nothing, and shows no error, when no content has been loaded.
    val c = content ?: return
    // With steps present, one unticked box blocks the move: [true, false, true] shows the
    // checklist error, while [true, true, true] continues.
    if (c.steps.isNotEmpty() && checks.any { !it }) {
        setError(context.getString(R.string.error_complete_checklist)); return
    }
    // Clears the error and moves to the contact step.
    setError(null); setStep(STEP_CONTACT)
}

/**
 * Records a self-resolved outcome for the current serial and trimmed code.
 */
private fun markResolved(
    scope: kotlinx.coroutines.CoroutineScope,
    setResolved: (Boolean) -> Unit,
    setStep: (Int) -> Unit,
    repository: RequestRepository,
    token: String,
    errorCode: String,
    serial: String,
) {
    // The UI moves to the result screen at once, without waiting for the server.
    setResolved(true); setStep(STEP_DONE)
    // The report runs in the background; its result is not checked and does not change the screen.
    scope.launch { repository.reportChecklistDone(token, serial, errorCode.trim(), true) }
}

/**
 * Validates the contact inputs, creates the request, then registers the device for push messages.
 */
private fun submitRequest(
    context: Context,
    scope: kotlinx.coroutines.CoroutineScope,
    problemDescription: String,
    setError: (String?) -> Unit,
    available: Boolean,
    email: String,
    phone: String,
    setLoading: (Boolean) -> Unit,
    repository: RequestRepository,
    token: String,
    checks: SnapshotStateList<Boolean>,
    cleaningPhotos: List<String>,
    fcmToken: String,
    setRequestNumber: (String) -> Unit,
    errorCode: String,
    serial: String,
    setStep: (Int) -> Unit,
    deviceRepo: DeviceRepository,
    appVersion: String,
) {
    // A work description is required before a request can be sent.
    if (problemDescription.isBlank()) {
        // Checks run in a fixed order and stop at the first failure: description, then
        // availability, then contact details, so only one message shows at a time.
        setError(context.getString(R.string.work_description_required))
        // Stops before availability and contact details are checked.
        return
    }
    // An unticked availability box blocks the request even when email and phone are filled.
    if (!available) { setError(context.getString(R.string.error_confirm_availability)); return }

    // Either contact field alone is enough; only both blank is rejected.
    if (email.isBlank() && phone.isBlank()) {
        // Nothing is sent and loading stays off.
        setError(context.getString(R.string.error_email_or_phone)); return
    }
    // Clears the error and disables the submit button before the network call.
    setError(null); setLoading(true)
    // The request runs on the screen's scope.
    scope.launch {
        // Text fields are trimmed here, and the checklist and photo lists are copied at send time,
        // so later edits do not change the request.
        repository.createRequest(
            token = token, serial = serial, errorCode = errorCode.trim(),
            completedChecks = checks.toList(), email = email.trim(), phone = phone.trim(),
            available = available, cleaningPhotos = cleaningPhotos.toList(),
            deviceToken = fcmToken, description = problemDescription.trim(),
        ).onSuccess {
            // Show REQ-000123 on the done screen.
            setRequestNumber(String.format("REQ-%06d", it))
            // The step changes only on success; a failure keeps the contact step with its inputs
            // and shows the error.
            setStep(STEP_DONE)
            // Register this installation once the current FCM token is known.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { fcm ->
                scope.launch {
                    // Uses a freshly fetched token rather than the fcmToken state, so registration
                    // does not depend on the earlier listener having fired; it runs only when that
                    // fetch succeeds.
                    deviceRepo.register(
                        sessionToken = token,
                        fcmToken = fcm,
                        appVersion = appVersion,
                        serial = serial,
                    )
                }
            }
        }
            .onFailure { setError(it.message) }
        // Reached after either outcome, so submit is enabled again after a failure.
        setLoading(false)
    }
}

/**
 * Opens the system content picker limited to image MIME types; the result goes to the photoPicker
 * callback.
 */
private fun openPicker(launcher: androidx.activity.compose.ManagedActivityResultLauncher<String, Uri?>) {
    launcher.launch("image/*")
}

/**
 * Suspend version of the photo upload that works on MutableState holders instead of setter
 * lambdas.
 */
private suspend fun uploadCleaningPhoto(
    context: Context,
    repository: RequestRepository,
    token: String,
    uri: Uri,
    uploadingPhoto: MutableState<Boolean>,
    error: MutableState<String?>,
    cleaningPhotos: SnapshotStateList<String>,
) {
    // Reading and encoding run on the IO dispatcher, off the caller's thread.
    val base64 = withContext(Dispatchers.IO) { encodeImageToBase64(context, uri) }
    // A null result means the image could not be read, either a null stream or an exception in
    // encodeImageToBase64.
    if (base64 == null) {
        // The upload flag is cleared before returning, so the add-photo button is enabled again.
        uploadingPhoto.value = false
        // The read error is shown in the shared error line.
        error.value = context.getString(R.string.photo_read_error)
        return
    }
    // Timestamped name, so successive uploads get different names.
    val filename = "clean_${System.currentTimeMillis()}.jpg"
    // On success the returned URL is appended; on failure the message goes to the error state.
    repository.uploadMedia(token, filename, base64)
        .onSuccess { cleaningPhotos.add(it) }
        .onFailure { error.value = it.message }
    // Cleared after either outcome.
    uploadingPhoto.value = false
}

/**
 * Returns the whole stream as single-line Base64, or null when the stream cannot be opened or any
 * exception is thrown while reading.
 */
internal fun encodeImageToBase64(context: Context, uri: Uri): String? = try {
    // use closes the stream after reading; a null stream yields null through the safe call.
    context.contentResolver.openInputStream(uri)?.use { stream ->
        Base64.encodeToString(stream.readBytes(), Base64.NO_WRAP)
    }
} catch (e: Exception) {
    // Every exception type is turned into null; callers cannot tell the causes apart.
    null
}

/**
 * Reports a registration mismatch for the serial held in the state, then sets the sent flag or the
 * error message.
 */
private suspend fun sendMismatchReport(
    repository: RequestRepository,
    token: String,
    serial: MutableState<String>,
    mismatchSent: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Reads the serial at call time, so the report uses the machine selected when the report
    // starts.
    repository.reportCwMismatch(token, serial.value)
        .onSuccess { mismatchSent.value = true }
        .onFailure { error.value = it.message }
}

/**
 * Registers the device for the given serial and Firebase token.
 */
private suspend fun registerCustomerDevice(
    deviceRepo: DeviceRepository,
    token: String,
    fcm: String?,
    appVersion: String,
    serial: MutableState<String>,
) {
    // Arguments are passed by position here, not by name.
    deviceRepo.register(token, serial.value, fcm!!, appVersion)
}

/**
 * Button label that switches between uploading and add-photo text, read from the given state.
 */
@Composable
private fun RowScope.CustomerHomeUploadLabel(uploadingPhoto: MutableState<Boolean>) {
    // Reads uploadingPhoto.value during composition, so the label recomposes when the flag
    // changes.
    Text(
        if (uploadingPhoto.value) {
            // Text shown while an upload is running.
            stringResource(R.string.uploading_photo)
        } else {
            // Text shown when no upload is running.
            stringResource(R.string.add_cleaning_photo)
        },
    )
}
