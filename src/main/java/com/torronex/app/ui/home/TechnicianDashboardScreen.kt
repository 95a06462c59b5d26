/*
 * Builds the technician dashboard in Jetpack Compose: a top strip of chat, transfer, work-order
 * and supervisor panels sits above a tabbed area for open requests, technicians, CW tickets and
 * closed requests. TechnicianDashboardContent keeps all screen state in remembered MutableState
 * holders. It hands those holders to top-level suspend helpers, which fetch from RequestRepository
 * and write the results back so Compose recomposes. User actions go through runAction, which
 * launches the repository call in the composition's coroutine scope, reloads the dashboard on
 * success and only sets the error text on failure. The call screen and each dialog are driven by
 * nullable state: a non-null value shows it and null closes it.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.CwHistoryItem
import com.torronex.app.data.model.CwTicket
import com.torronex.app.data.model.CwTicketBoard
import com.torronex.app.data.model.RequestStatus
import com.torronex.app.data.model.TechnicianStatus
import com.torronex.app.data.model.VideoTokenInfo
import com.torronex.app.ui.video.VideoCallScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stacks the fixed panels over the dashboard content. The two panels in the first row split its
 * width evenly, the supervisor panel is composed only when isSupervisor is true, and the Box with
 * weight 1 gives the tabbed content whatever height is left.
 */
@Composable
fun TechnicianDashboardScreen(token: String, technicianId: Int, isSupervisor: Boolean = false, requestRepository: RequestRepository = RequestRepository(), supportCallRepository: SupportCallRepository = SupportCallRepository(), onLogout: () -> Unit = {}) {
  Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
      TechnicianChatPanel(token, technicianId, requestRepository, Modifier.weight(1f))
      RequestTransferPanel(token, technicianId, modifier = Modifier.weight(1f))
    }
    StaffWorkOrderTools(token, technicianId, isSupervisor, Modifier.fillMaxWidth().padding(horizontal = 8.dp))
    if (isSupervisor) SupervisorPanel(token, technicianId)
    Box(modifier = Modifier.weight(1f)) {
      TechnicianDashboardContent(token, technicianId, isSupervisor, requestRepository, supportCallRepository, onLogout)
    }
  }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun TechnicianDashboardContent(token: String, technicianId: Int, isSupervisor: Boolean, requestRepository: RequestRepository, supportCallRepository: SupportCallRepository, onLogout: () -> Unit) {
  val scope = rememberCoroutineScope()
  // Tab index: 0 is requests, 1 technicians, 2 the CW board, and any other value the closed list,
  // matching the when at the bottom.
  var tab by remember { mutableIntStateOf(0) }
  // Several states are kept as a holder plus a delegated var. The var reads and writes locally,
  // while the holder itself is passed to the top-level helpers, which need a MutableState to write
  // their results back.
  val requests = remember { mutableStateOf(emptyList<RequestStatus>()) }
  var openRequests by requests
  val closedRequestsState = remember { mutableStateOf(emptyList<RequestStatus>()) }
  var closedRequests by closedRequestsState
  val closedFrom = remember { mutableStateOf("") }
  var closedQuery by closedFrom
  val closedTo = remember { mutableStateOf("") }
  var closedFilter by closedTo
  val techniciansState = remember { mutableStateOf(emptyList<TechnicianStatus>()) }
  val technicians by techniciansState
  val cwTickets = remember { mutableStateOf<CwTicketBoard?>(null) }
  val cwBoard by cwTickets
  val available = remember { mutableStateOf(true) }
  var availableManual by available
  val initialLoading = remember { mutableStateOf(true) }
  val loading by initialLoading
  val error = remember { mutableStateOf<String?>(null) }
  var errorText by error
  val call = remember { mutableStateOf<VideoTokenInfo?>(null) }
  var videoInfo by call
  val audioOnlyState = remember { mutableStateOf(false) }
  var audioOnly by audioOnlyState
  val transferRequest = remember { mutableStateOf<RequestStatus?>(null) }
  var selectedRequest by transferRequest
  var selectedCwTicket by remember { mutableStateOf<CwTicket?>(null) }
  var cwHistory by remember { mutableStateOf(emptyList<CwHistoryItem>()) }
  var historyLoading by remember { mutableStateOf(false) }
  var pendingNote by remember { mutableStateOf<Pair<String, Int>?>(null) }
  var noteText by remember { mutableStateOf("") }
  // Minutes are held as text for the field and parsed only on save. Each "add time" click resets
  // this to "30".
  var noteMinutes by remember { mutableStateOf("30") }
  // Keyed on token, so a new token drops an open work-order dialog. The other remember calls have
  // no key and keep their values across a token change.
  var workOrderRequest by remember(token) { mutableStateOf<RequestStatus?>(null) }

  // Reloads every list shown on the dashboard and ends the initial loading state.
  suspend fun refresh() {
    refreshDashboardOnDemand(requestRepository, token, requests, error, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading)
  }

  // Binds the shared state to the top-level runAction. Kotlin resolves this inner call to the
  // top-level overload because it passes fourteen arguments rather than one.
  fun runAction(action: suspend () -> Result<Unit>) =
    runAction(scope, error, requestRepository, token, requests, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading, action)

  fun startCall(requestId: Int, audio: Boolean) = scope.launch {
    // An audio call still sets videoInfo and opens the call screen, with audioOnly set to true.
    requestRepository.startVideo(token, requestId, audio).onSuccess { callId ->
      supportCallRepository.videoToken(token, callId).onSuccess { audioOnly = audio; videoInfo = it; refresh() }.onFailure { errorText = it.message }
    }.onFailure { errorText = it.message }
  }

  fun join(callId: Int) = scope.launch {
    joinCall(supportCallRepository, token, callId, audioOnlyState, call, error)
  }

  fun startCwCall(ticket: CwTicket, audio: Boolean) = scope.launch {
    startCwCall(requestRepository, token, ticket, audio, supportCallRepository, audioOnlyState, call, error, requests, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading)
  }

  // History can only be looked up for tickets that carry a serial number.
  fun openHistory(ticket: CwTicket) {
    // The previous ticket's entries are cleared first, so they never show under the new ticket
    // while its list loads or when it has no serial.
    selectedCwTicket = ticket
    cwHistory = emptyList()
    if (ticket.serial.isBlank()) return
    historyLoading = true
    scope.launch {
      // A late list for a ticket whose dialog is no longer open is dropped.
      requestRepository.cwHistory(token, ticket.serial).onSuccess { if (selectedCwTicket == ticket) cwHistory = it }.onFailure { errorText = it.message }
      // Runs after either outcome, so the spinner stops even when the lookup fails.
      historyLoading = false
    }
  }

  // Returning here keeps the rest of the body out of composition while a call is open, including
  // the LaunchedEffect below. Its coroutine is cancelled then, and it starts again, with a fresh
  // initial load, once the call screen's callback sets videoInfo to null.
  videoInfo?.let { VideoCallScreen(it, audioOnly, token) { videoInfo = null }; return }
  // The work-order dialog is composed before the loading check, so it can show over the spinner.
  // Any change it reports launches a dashboard reload.
  workOrderRequest?.let { WorkOrderDialog(token, it, true, technicianId, isSupervisor, onChanged = { scope.launchRefresh { refreshDashboardAfterWorkOrder(requestRepository, token, requests, error, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading) } }, onDismiss = { workOrderRequest = null }) }

  // Loads the dashboard once, then keeps it current: presence goes out and the dashboard is
  // refreshed every 5 seconds, so the technician list soon shows this technician online.
  LaunchedEffect(Unit) {
    initialRefresh(requestRepository, token, requests, error, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading)
    pollDashboard(requestRepository, token, requests, error, closedFrom, closedTo, closedRequestsState, techniciansState, technicianId, available, cwTickets, initialLoading)
  }

  // The effect above is composed before this early return, so it is already running while the
  // spinner shows. If it sat below this point, it would not start while loading is true.
  if (loading) {
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
      CircularProgressIndicator(); Text(stringResource(R.string.tech_loading_dashboard), style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 16.dp))
      Text(stringResource(R.string.tech_loading_tickets), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
    }; return
  }

  // The transfer dialog has no confirm button. Its dismiss button and body receive the same
  // transferRequest holder that selectedRequest reads, so writing null to that holder anywhere
  // closes the dialog.
  selectedRequest?.let { request ->
    AlertDialog(
      onDismissRequest = { selectedRequest = null },
      confirmButton = {},
      dismissButton = { TransferRequestButton(transferRequest) },
      title = { Text(stringResource(R.string.tech_transfer_title)) },
      text = {
        TechnicianDashboardSection(
          technicianId, scope, requestRepository, token, request, techniciansState, error, transferRequest,
          requests, closedFrom, closedTo, closedRequestsState, available, cwTickets, initialLoading,
        )
      }
    )
  }

  // pendingNote pairs a kind, "note" or "time", with the target id. The same dialog serves both
  // kinds and shows the minutes field only for "time".
  pendingNote?.let { (kind, targetId) ->
    AlertDialog(
      onDismissRequest = { pendingNote = null },
      confirmButton = {
        TextButton(onClick = {
          val note = noteText
          val minutes = noteMinutes.toIntOrNull() ?: 0
          pendingNote = null
          runAction { if (kind == "note") requestRepository.addCwNote(token, targetId, note) else requestRepository.addCwTime(token, targetId, minutes, note) }
        }) { Text(stringResource(R.string.common_save)) }
      },
      dismissButton = { TextButton(onClick = { pendingNote = null }) { Text(stringResource(R.string.cancel)) } },
      title = { Text(if (kind == "note") stringResource(R.string.tech_cw_add_note) else stringResource(R.string.tech_cw_add_time)) },
      text = {
        Column {
          if (kind == "time") OutlinedTextField(value = noteMinutes, onValueChange = { noteMinutes = it })
          OutlinedTextField(value = noteText, onValueChange = { noteText = it })
        }
      }
    )
  }

  // Lists the ticket's history as plain toString lines under its serial, with a spinner while
  // openHistory's lookup runs.
  selectedCwTicket?.let { ticket ->
    AlertDialog(
      onDismissRequest = { selectedCwTicket = null },
      confirmButton = { TextButton(onClick = { selectedCwTicket = null }) { Text(stringResource(R.string.close)) } },
      title = { Text(stringResource(R.string.tech_cw_history_title)) },
      text = {
        Column {
          Text(ticket.serial)
          if (historyLoading) CircularProgressIndicator() else cwHistory.forEach { Text(it.toString()) }
        }
      }
    )
  }

  Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
    Text(stringResource(R.string.tech_dashboard_title), style = MaterialTheme.typography.headlineSmall, modifier = Modifier.padding(16.dp, 16.dp, 16.dp, 8.dp))
    PrimaryTabRow(selectedTabIndex = tab) { TechnicianDashboardTabs(tab, { tab = it }, openRequests, cwBoard, closedRequests) }
    // Shows the latest message from any load or action until a later write replaces it.
    errorText?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(16.dp, 8.dp)) }
    when (tab) {
      // The requests tab also lists the CW tickets in the board's assigned list, or none before
      // the board has loaded.
      0 -> RequestsDashboardTab(
        openRequests, cwBoard?.assigned ?: emptyList(),
        { id -> runAction { takeRequest(requestRepository, token, id) } },
        { startCall(it, false) },
        { startCall(it, true) },
        { join(it) },
        { selectedRequest = it },
        { noteText = ""; pendingNote = "note" to it },
        { noteText = ""; noteMinutes = "30"; pendingNote = "time" to it },
        { id -> runAction(closeCwTicketRowAction(requestRepository, token, id)) },
        { openHistory(it) },
        { startCwCall(it, true) },
        { startCwCall(it, false) },
        { workOrderRequest = it },
        token, Modifier.weight(1f)
      )
      // The switch updates availableManual at once, before the presence call completes.
      1 -> TechniciansDashboardTab(
        technicians, technicianId, availableManual,
        { available -> availableManual = available; runAction(setPresenceAction(requestRepository, token, available)) },
        Modifier.weight(1f), token,
        { scope.launch { refresh() } }
      )
      2 -> CwDashboardTab(
        cwBoard, token,
        { id -> runAction(takeCwTicketAction(requestRepository, token, id)) },
        { noteText = ""; pendingNote = "note" to it },
        { noteText = ""; noteMinutes = "30"; pendingNote = "time" to it },
        { id -> runAction(closeCwTicketAction(requestRepository, token, id)) },
        { openHistory(it) },
        { startCwCall(it, true) },
        { startCwCall(it, false) },
        Modifier.weight(1f)
      )
      else -> ClosedRequestsTab(
        closedRequests, closedQuery, closedFilter,
        { closedQuery = it; scope.launch { refresh() } },
        { closedFilter = it; scope.launch { refresh() } },
        { closedQuery = ""; closedFilter = ""; scope.launch { refresh() } },
        { workOrderRequest = it },
        Modifier.weight(1f)
      )
    }
    Text(stringResource(R.string.ops_logout_notice), style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 12.dp))
    TextButton(onClick = onLogout, modifier = Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.logout)) }
  }
}

// Reloads every list shown on the dashboard and ends the initial loading state.
internal suspend fun refreshTechnicianDashboard(
  requestRepository: RequestRepository,
  token: String,
  requests: MutableState<List<RequestStatus>>,
  error: MutableState<String?>,
  closedFrom: MutableState<String>,
  closedTo: MutableState<String>,
  closedRequests: MutableState<List<RequestStatus>>,
  technicians: MutableState<List<TechnicianStatus>>,
  technicianId: Int,
  available: MutableState<Boolean>,
  cwTickets: MutableState<CwTicketBoard?>,
  initialLoading: MutableState<Boolean>,
) {
  // Only a board success clears the error, and it runs first. A cwTickets failure later in the
  // same pass therefore leaves its message visible.
  requestRepository.board(token).onSuccess { requests.value = it; error.value = null }.onFailure { error.value = it.message }
  // A failed closed-list load is ignored, and the previous list stays.
  requestRepository.closed(token, closedFrom.value, closedTo.value).onSuccess { closedRequests.value = it }
  // Copies this technician's availableManual from the server list into available. If the id is not
  // in the list, available keeps its last value.
  requestRepository.technicians(token).onSuccess { list -> technicians.value = list; list.firstOrNull { it.id == technicianId }?.let { available.value = it.availableManual } }
  requestRepository.cwTickets(token).onSuccess { cwTickets.value = it }.onFailure { error.value = it.message }
  // Set whether or not the loads succeeded, so the spinner ends even when every request fails.
  initialLoading.value = false
}

// Runs a repository action and reloads the dashboard once it succeeds.
internal fun runAction(
  scope: CoroutineScope,
  error: MutableState<String?>,
  repository: RequestRepository,
  token: String,
  requests: MutableState<List<RequestStatus>>,
  closedFrom: MutableState<String>,
  closedTo: MutableState<String>,
  closedRequests: MutableState<List<RequestStatus>>,
  technicians: MutableState<List<TechnicianStatus>>,
  technicianId: Int,
  available: MutableState<Boolean>,
  cwTickets: MutableState<CwTicketBoard?>,
  initialLoading: MutableState<Boolean>,
  action: suspend () -> Result<Unit>,
) = scope.launch {
  // The action runs in a new coroutine in scope. A failed result sets the error message and skips
  // the reload; a success reloads without writing the error directly.
  action().onSuccess { refreshDashboardAfterAction(repository, token, requests, error, closedFrom, closedTo, closedRequests, technicians, technicianId, available, cwTickets, initialLoading) }.onFailure { error.value = it.message }
}
