/*
 * Shows a staff chat button whose label carries the total unread count and, when pressed, a dialog
 * where the user picks another technician, reads that conversation and sends a message.
 * TechnicianChatPanel holds all state as remembered Compose state, much of it reset when token
 * changes, and passes the State holders to PeerOptionLabel and TechnicianSendButton so they read
 * and write the same values. One coroutine polls every 2.5 s while the screen is resumed,
 * refreshing unread state, the open conversation and the technician directory. A second reloads
 * messages when the dialog or chosen peer changes, and a third posts read receipts once the newest
 * message is on screen.
 */
package com.torronex.app.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.torronex.app.R
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.TechnicianChatRepository
import com.torronex.app.data.TechnicianChatState
import com.torronex.app.data.TechnicianMessage
import com.torronex.app.data.model.TechnicianStatus
import com.torronex.app.data.technicianChatReadCursor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun TechnicianChatPanel(
    token: String,
    myId: Int,
    repository: RequestRepository,
    modifier: Modifier = Modifier,
) {
    // The repository is remembered without a key, so one instance serves every token for the life
    // of this composable.
    val chat = remember { TechnicianChatRepository() }
    val scope = rememberCoroutineScope()
    // States keyed on token start fresh for a new session; the raw State holders are kept so the
    // child composables below can write them directly.
    val openState = remember(token) { mutableStateOf(false) }
    var open by openState
    val peerIdState = remember(token) { mutableIntStateOf(0) }
    var peerId by peerIdState
    var peers by remember(token) { mutableStateOf(emptyList<TechnicianStatus>()) }
    val messagesState = remember(token) { mutableStateOf(emptyList<TechnicianMessage>()) }
    var messages by messagesState
    val chatStateState = remember(token) { mutableStateOf(TechnicianChatState(0, emptyList())) }
    var chatState by chatStateState
    val draftState = remember(token) { mutableStateOf("") }
    var draft by draftState
    // sending, failed and pollFailed are not keyed on token, so their values carry over when token
    // changes.
    val sendingState = remember { mutableStateOf(false) }
    var sending by sendingState
    val failedState = remember { mutableStateOf(false) }
    var failed by failedState
    var pollFailed by remember { mutableStateOf(false) }
    var receiptFailed by remember(token) { mutableStateOf(false) }
    var receiptRetry by remember(token) { mutableIntStateOf(0) }
    val messageList = rememberLazyListState()
    // The message list uses reverseLayout, so being unable to scroll backward
    // means the newest message is visible.
    val atLatest by remember { derivedStateOf { !messageList.canScrollBackward } }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Seeded from the current lifecycle state so the first poll pass already knows whether the
    // screen is in front.
    var resumed by remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // Any lifecycle event recomputes the flag from the current state rather than from the
        // event type, so every transition is covered by one rule.
        val observer = LifecycleEventObserver { _, _ ->
            resumed = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    LaunchedEffect(token) {
        var tick = 0
        // Only resumed passes reach tick++, so presence goes out on ticks 0, 6, 12 and so on, at
        // least 15 s apart (six 2.5 s delays plus request time).
        while (true) {
            if (!resumed) {
                // Looping with state prevents coroutine restart from erasing the
                // counter; paused sessions do no I/O or server activity writes.
                delay(2_500)
                continue
            }
            // Send presence only on every sixth poll.
            if (tick % 6 == 0) repository.presence(token)
            // Only a successful state call clears pollFailed; a failed message fetch in the same
            // pass can set it again right after.
            chat.state(token).onSuccess { chatState = it; pollFailed = false }.onFailure { pollFailed = true }
            if (open && peerId > 0) {
                val polledPeer = peerId
                // The peer is captured before the request, so a reply that arrives after the user
                // switched peers or closed the dialog is dropped instead of showing the wrong
                // conversation.
                chat.messages(token, polledPeer).onSuccess { if (peerId == polledPeer && open) messages = it }.onFailure { pollFailed = true }
            }
            // A failed directory call is ignored and the previous peers list stays; the user's own
            // id is removed so they cannot pick themselves.
            repository.technicians(token).onSuccess { rows -> peers = rows.filter { it.id != myId } }
            delay(2_500)
            tick++
        }
    }
    LaunchedEffect(token, open, peerId) {
        // Clearing first hides the previous conversation's bubbles while the new one loads; it
        // also changes a key of the receipt effect below.
        messages = emptyList()
        receiptFailed = false
        // With no dialog or no chosen peer the list simply stays empty.
        if (!open || peerId <= 0) return@LaunchedEffect
        chat.messages(token, peerId)
            .onSuccess { messages = it }
            .onFailure { pollFailed = true }
        // Start at “now” instead of inheriting another conversation's offset.
        messageList.scrollToItem(0)
    }
    // Every poll result changes messages or chatState, which restarts this effect, so receipts are
    // re-evaluated after each refresh; a bump of receiptRetry restarts it too.
    LaunchedEffect(token, open, peerId, messages, chatState, resumed, atLatest, receiptRetry) {
        // Receipts are sent only when the user can actually see the newest message: dialog open,
        // peer chosen, app resumed and list at its bottom.
        if (!open || peerId <= 0 || !resumed || !atLatest) return@LaunchedEffect
        val conversation = chatState.conversations.find { it.peerId == peerId }
        // A null cursor means there is nothing to mark, and the effect ends.
        val cursor = technicianChatReadCursor(myId, peerId, messages, conversation, resumed, atLatest)
            ?: return@LaunchedEffect
        chat.markRead(token, peerId, cursor).onSuccess {
            // The state is refetched so unread counts on the button and peer labels drop without
            // waiting for the next poll; a failure here is ignored.
            chat.state(token).onSuccess { chatState = it }
            receiptFailed = false
            // Update the already-loaded bubbles immediately while the visible read state is committed.
            messages = messages.map { m ->
                if (m.senderId == peerId && m.recipientId == myId && m.id <= cursor && m.readAt == null) {
                    // Only incoming messages from this peer with ids up to the cursor are touched;
                    // the UI tests readAt only for null, so any non-null value renders as read.
                    m.copy(readAt = "read")
                } else {
                    m
                }
            }
        }.onFailure { receiptFailed = true; delay(2_500); receiptRetry++ }
    }
    Box(modifier = modifier, contentAlignment = Alignment.TopEnd) {
        FilledTonalButton(onClick = { open = true }, modifier = Modifier.padding(8.dp)) {
            // The count is appended only when non-zero; with 3 unread the label becomes the button
            // text plus " (3)".
            Text(stringResource(R.string.staff_chat_button) + if (chatState.totalUnread == 0) "" else " (${chatState.totalUnread})")
        }
        if (open) AlertDialog(
            onDismissRequest = { open = false },
            title = { Text(stringResource(R.string.staff_chat_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keep an unread conversation reachable even if its peer has
                    // been removed or the technician directory omits it.
                    val seenPeers = peers.associate { it.id to it.name }.toMutableMap()
                    // associate keeps insertion order, so directory peers are listed first, then
                    // peers known only from conversations, then peers known only from loaded
                    // messages; putIfAbsent keeps the directory name when an id repeats.
                    chatState.conversations.forEach { seenPeers.putIfAbsent(it.peerId, it.peerName) }
                    messages.forEach { seenPeers.putIfAbsent(it.peer(myId), if (it.senderId == myId) it.recipientName else it.senderName) }
                    LazyColumn(Modifier.heightIn(max = 110.dp)) {
                    // Ids are map keys and therefore unique, which the lazy list requires of item
                    // keys.
                    items(seenPeers.toList(), key = { it.first }) { (id, name) ->
                        FilledTonalButton(
                            onClick = { if (peerId != id) { peerId = id; draft = ""; failed = false } },
                            colors = if (peerId == id) ButtonDefaults.buttonColors(
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                            ) else ButtonDefaults.filledTonalButtonColors(),
                            modifier = Modifier.fillMaxWidth(),
                        ) { PeerOptionLabel(id, name, chatStateState, peerIdState) }
                    }}
                    // A peerId of 0 means no peer has been chosen yet.
                    if (peerId == 0) Text(stringResource(R.string.staff_chat_choose))
                    LazyColumn(
                        Modifier.heightIn(max = 230.dp),
                        state = messageList,
                        reverseLayout = true,
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Reversing makes the last element of messages item 0, which reverseLayout
                        // draws at the bottom, so scrollToItem(0) lands on it.
                        val conversationMessages = messages.filter { it.peer(myId) == peerId }.reversed()
                        items(conversationMessages, key = { it.id }) { message ->
                            // The server's sender identity is the only ownership signal.
                            // Never infer mine/theirs from the role-filtered directory.
                            val mine = message.senderId == myId
                            // A createdAt that cannot be parsed yields null, and the == true check
                            // then treats the message as not late.
                            val late = parseIsoInstant(message.createdAt)?.let {
                                java.time.Duration.between(it, java.time.Instant.now()) > java.time.Duration.ofHours(24)
                            } == true
                            // An incoming read message renders as "<sender>: text"; an own message
                            // the peer has read renders as "text ✓✓", with "⏱ " in front of either
                            // if it is over a day old.
                            Text(
                                (if (late) "⏱ " else "") +
                                    (if (mine) "" else "${message.senderName}: ") +
                                    message.text + if (mine && message.readAt != null) " ✓✓" else "",
                                fontWeight = if (mine) FontWeight.Bold else if (message.readAt == null) FontWeight.ExtraBold else FontWeight.Normal,
                                color = when {
                                    // Typography alone is too subtle for a status item.
                                    late -> MaterialTheme.colorScheme.secondary
                                    // Unread incoming messages get the primary color; own messages
                                    // never do, even while unread by the peer.
                                    message.readAt == null && !mine -> MaterialTheme.colorScheme.primary
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                            )
                        }
                    }
                    // Exactly 200 messages suggests older history was cut off.
                    if (messages.size == 200) Text(
                        stringResource(R.string.staff_chat_history_limit),
                        style = MaterialTheme.typography.labelSmall,
                    )
                    if (pollFailed) Text(stringResource(R.string.staff_chat_unavailable), color = MaterialTheme.colorScheme.error)
                    if (receiptFailed) Text(stringResource(R.string.staff_chat_receipt_failed), color = MaterialTheme.colorScheme.error)
                    if (failed) Text(stringResource(R.string.staff_chat_failed), color = MaterialTheme.colorScheme.error)
                    // Typing is blocked until a peer is chosen and while a send is in flight.
                    OutlinedTextField(
                        draft,
                        { draft = it },
                        enabled = peerId != 0 && !sending,
                        label = { Text(stringResource(R.string.staff_chat_message)) },
                        maxLines = 3,
                    )
                }
            },
            confirmButton = {
                TechnicianSendButton(draftState, peerIdState, scope, token, openState, messagesState, messageList, sendingState, failedState, chat)
            },
            dismissButton = { TextButton({ open = false }) { Text(stringResource(R.string.close)) } },
        )
    }
}
/**
 * Returns the other party of a message; with myId 5, a message from 5 to 9 and one from 9 to 5
 * both give 9.
 */
private fun TechnicianMessage.peer(myId: Int) = if (senderId == myId) recipientId else senderId

/** Peer label: a check mark on the chosen peer and the unread count when there is one. */
@Composable
private fun RowScope.PeerOptionLabel(
    id: Int,
    name: String,
    chatState: MutableState<TechnicianChatState>,
    peerId: MutableIntState
) {
        // Reading chatState.value and peerId.intValue here means only this label recomposes when
        // those states change; a peer without a conversation counts as 0 unread.
        val unread = chatState
            .value
            .conversations
            .firstOrNull { it.peerId == id }
            ?.unreadCount
            ?: 0
        // For the chosen peer with 2 unread this shows "✓ name (2)".
        Text(
            (if (peerId.intValue == id) "✓ " else "") + name + if (unread > 0) " ($unread)" else ""
        )
}

/** The send button: a message over 4096 UTF-8 bytes is refused, any other is sent. */
@Composable
private fun TechnicianSendButton(
    draft: MutableState<String>,
    peerId: MutableIntState,
    scope: CoroutineScope,
    token: String,
    open: MutableState<Boolean>,
    messages: MutableState<List<TechnicianMessage>>,
    messageList: LazyListState,
    sending: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    chat: TechnicianChatRepository
) {
        // The button stays disabled with no peer, a blank draft or a send already running.
        val enabled = peerId.intValue != 0 && draft.value.isNotBlank() && !sending.value
        // The lambda reads draft and peerId when clicked, not at composition, so it sends what is
        // current even though it is remembered.
        val onClick: () -> Unit = remember(draft, peerId, scope, token, open, messages, messageList) {
            {
                val messageToSend = draft.value.trim()
                // The receiver is fixed at click time, so switching peers during the send does not
                // redirect the message.
                val receiverId = peerId.intValue
                // Messages are limited to 4096 bytes in UTF-8
                val validByteLength = messageToSend.toByteArray(Charsets.UTF_8).size <= 4096
                if (!validByteLength) {
                    // An oversize message only shows the error; the draft is kept and nothing is
                    // sent.
                    failed.value = true
                } else {
                    // Setting sending before launching disables the button and the text field at
                    // once, so a second tap cannot start another send.
                    sending.value = true
                    failed.value = false
                    scope.launch {
                        sendTechnicianMessage(
                            chat,
                            token,
                            receiverId,
                            messageToSend,
                            messageList,
                            peerId,
                            draft,
                            open,
                            messages,
                            failed,
                            sending,
                        )
                    }
                }
            }
        }
        TextButton(
            onClick = onClick,
            enabled = enabled,
        ) { Text(stringResource(R.string.staff_chat_send)) }
}
