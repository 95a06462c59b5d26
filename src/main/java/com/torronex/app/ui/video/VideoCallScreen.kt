/*
 * Runs one LiveKit call from start to hang-up. It asks for the missing permissions, connects the
 * remembered Room, publishes the microphone and, for video calls, the camera, and polls the server
 * until the call is closed. State lives in remembered holders that the connect effect, the event
 * collector, the permission callbacks and the toggle functions all write into, and the layout
 * reads. The connect effect only starts once permissionsResolved turns true. The leaving and
 * serverEnded flags are checked after each suspending step, so a hang-up or a server close stops
 * the setup and the polling loop.
 */
package com.torronex.app.ui.video

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.FlipCameraIos
import androidx.compose.material.icons.filled.Hearing
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material.icons.filled.VideocamOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.compose.runtime.rememberCoroutineScope
import com.torronex.app.R
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.VideoTokenInfo
import com.twilio.audioswitch.AudioDevice
import io.livekit.android.LiveKit
import io.livekit.android.audio.AudioSwitchHandler
import io.livekit.android.renderer.TextureViewRenderer
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Call screen: asks for the needed permissions, connects to the LiveKit [Room], publishes the
 * microphone (and the camera for video calls), renders the tracks, routes audio and hosts the
 * in-call chat.
 */
@Composable
fun VideoCallScreen(
    info: VideoTokenInfo,
    initialAudioOnly: Boolean = false,
    authToken: String = "",
    onLeave: () -> Unit = {},
) {
    val ctx = LocalContext.current
    // A call is audio-only if the caller forces it or the token's mode is "audio". For example,
    // initialAudioOnly = false with mode "audio" gives true, which limits the permission request
    // to the microphone, skips camera publishing and picks the audio waiting status.
    val isAudioCall = initialAudioOnly || info.mode == "audio"
    // The Room is keyed on callId and room name, so a new Room is created when either changes. The
    // effects keyed on room then restart with it.
    val room = remember(info.callId, info.room) { LiveKit.create(ctx.applicationContext) }
    val scope = rememberCoroutineScope()
    val supportCallRepository = remember { SupportCallRepository() }
    var leaving by remember { mutableStateOf(false) }
    // The holder itself is kept so it can be handed to VideoCallDisposable, while serverEnded
    // reads and writes the same value.
    val serverEndedState = remember { mutableStateOf(false) }
    var serverEnded by serverEndedState

    // These holder pairs exist so that helpers such as collectRoomEvents and enableCamera can be
    // given the holder objects and update the same state this screen renders.
    val localVideoTrackState = remember { mutableStateOf<VideoTrack?>(null) }
    var localVideoTrack by localVideoTrackState
    val remoteVideoTrackState = remember { mutableStateOf<VideoTrack?>(null) }
    var remoteVideoTrack by remoteVideoTrackState
    val statusState = remember { mutableStateOf(ctx.getString(R.string.video_preparing)) }
    var status by statusState
    var hasAudioPerm by remember {
        mutableStateOf(hasPermission(ctx, Manifest.permission.RECORD_AUDIO))
    }
    // This starts true only when the microphone is granted and, for video calls, the camera too.
    // For example, a video call with the microphone granted but not the camera starts false, so
    // both permissions are requested.
    var permissionsResolved by remember {
        mutableStateOf(hasAudioPerm && (isAudioCall || hasPermission(ctx, Manifest.permission.CAMERA)))
    }
    val connectedState = remember { mutableStateOf(false) }
    var connected by connectedState
    var chatSending by remember { mutableStateOf(false) }
    var chatError by remember { mutableStateOf<String?>(null) }
    // `cameraOn` is set only once a camera track has actually been published, so the local
    // preview and the icon state follow the real camera state.
    val cameraOnState = remember { mutableStateOf(false) }
    var cameraOn by cameraOnState
    val micOnState = remember { mutableStateOf(false) }
    var micOn by micOnState
    var speakerOn by remember { mutableStateOf(true) }
    var messages = remember { mutableStateListOf<ChatMsg>() }
    val chatOpenState = remember { mutableStateOf(false) }
    var chatOpen by chatOpenState
    var draft by remember { mutableStateOf("") }
    val unreadState = remember { mutableStateOf(0) }
    var unread by unreadState

    // The result map is not read. Only RECORD_AUDIO is re-checked, and permissionsResolved becomes
    // true whatever was granted, so the connect effect runs and decides. A denied camera is
    // handled there by checking the permission again.
    val audioPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        hasAudioPerm = hasPermission(ctx, Manifest.permission.RECORD_AUDIO)
        permissionsResolved = true
    }
    // Used only by toggleCamera. A grant while connected enables the camera in a new coroutine; a
    // grant before connecting does nothing here; a denial only updates the status text.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted && connected) {
            scope.launch { enableCamera(room, ctx, cameraOnState, localVideoTrackState, statusState) }
        } else if (!granted) {
            status = ctx.getString(R.string.video_camera_unavailable)
        }
    }

    // Ask for the missing permissions once: only the microphone for audio calls, camera and
    // microphone otherwise.
    LaunchedEffect(Unit) {
        // The key is Unit, so this runs once per composition lifetime and launches the request
        // only if something was missing at start.
        if (!permissionsResolved) {
            val requested = if (isAudioCall) {
                arrayOf(Manifest.permission.RECORD_AUDIO)
            } else {
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            }
            audioPermLauncher.launch(requested)
        }
    }

    // Keyed on permissionsResolved, this first runs with false and returns at once. It runs again
    // when the permission callback sets it to true.
    LaunchedEffect(permissionsResolved) {
        if (!permissionsResolved) return@LaunchedEffect
        if (serverEnded || leaving) return@LaunchedEffect
        // Only the microphone is required. A missing camera lets the call continue and is reported
        // through cameraReady below.
        if (!hasAudioPerm) {
            status = ctx.getString(R.string.video_perms_needed)
            return@LaunchedEffect
        }
        (room.audioHandler as? AudioSwitchHandler)?.preferredDeviceList =
            listOf(
                AudioDevice.BluetoothHeadset::class.java,
                AudioDevice.WiredHeadset::class.java,
                AudioDevice.Speakerphone::class.java,
                AudioDevice.Earpiece::class.java,
            )
        // Started as a child of this effect before connect is called, so it is cancelled together
        // with the effect. It is given the state holders it updates.
        launch {
            collectRoomEvents(
                room, ctx, messages,
                remoteTrack = remoteVideoTrackState,
                showChat = chatOpenState,
                unread = unreadState,
                connected = connectedState,
                status = statusState,
                cameraOn = cameraOnState,
                micOn = micOnState,
                localTrack = localVideoTrackState,
            )
        }
        // Order matters: connect, then the microphone, then the camera, and only then connected =
        // true. The control buttons and chat send stay disabled until publishing has finished.
        try {
            status = ctx.getString(R.string.video_connecting)
            room.connect(info.url, info.token)
            // connect suspends, so a hang-up or a server close may have happened meanwhile. The
            // room is then disconnected instead of publishing.
            if (serverEnded || leaving) {
                room.disconnect()
                return@LaunchedEffect
            }
            room.localParticipant.setMicrophoneEnabled(true)
            micOn = true
            // This stays true for audio calls. For example, a video call without camera permission
            // gets false, and the status shows camera-unavailable even though the call is
            // connected.
            var cameraReady = true
            if (!isAudioCall) {
                if (serverEnded || leaving) {
                    room.disconnect()
                    return@LaunchedEffect
                }
                if (hasPermission(ctx, Manifest.permission.CAMERA)) {
                    try {
                        room.localParticipant.setCameraEnabled(true)
                        cameraOn = true
                        // The cast yields null when there is no camera publication or its track is
                        // not a VideoTrack, which hides the local preview.
                        localVideoTrack = room.localParticipant.getTrackPublication(Track.Source.CAMERA)
                            ?.track as? VideoTrack
                    } catch (e: CancellationException) {
                        // Rethrown so that cancelling the effect is not mistaken for a camera
                        // failure.
                        throw e
                    } catch (_: Exception) {
                        cameraReady = false
                    }
                } else {
                    cameraReady = false
                }
            }
            connected = true
            // The first matching branch wins, so a camera problem is reported ahead of the waiting
            // messages.
            status = when {
                !cameraReady -> ctx.getString(R.string.video_camera_unavailable)
                isAudioCall -> ctx.getString(R.string.video_audio_waiting)
                else -> ctx.getString(R.string.video_waiting_other)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any other failure in connect or publishing disconnects the room and shows the error
            // message, or an empty detail when the exception has none.
            connected = false
            room.disconnect()
            status = ctx.getString(R.string.video_conn_error_fmt, e.message ?: "")
        }
    }

    // Poll the call state every 10 seconds and hang up once the server has closed the call.
    LaunchedEffect(room) {
        // Polling needs a positive call id and a non-blank token; otherwise it never starts.
        if (info.callId <= 0 || authToken.isBlank()) return@LaunchedEffect
        while (!leaving && !serverEnded) {
            // The current connected flag is sent with each poll. Failed results are ignored and
            // the loop simply tries again after the delay.
            supportCallRepository.callState(authToken, info.callId, connected = connected)
                .onSuccess { state ->
                    if (state == "closed") {
                        // Setting serverEnded ends the loop at its next check and makes the
                        // connect effect stop at its next check.
                        serverEnded = true
                        room.disconnect()
                        connected = false
                        status = ctx.getString(R.string.video_call_ended)
                    }
                }
            // Each 10_000 ms wait happens after the request, so the actual interval is the request
            // time plus 10 seconds.
            delay(10_000)
        }
    }

    // Keep the screen on and release the room when we leave the call screen.
    DisposableEffect(room) {
        // The window is only found when the context is an Activity; otherwise the keep-screen-on
        // flag is not set.
        val window = (ctx as? Activity)?.window
        window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // The object returned here is the effect's dispose result, so its dispose runs when room
        // changes or the screen leaves composition.
        VideoCallDisposable(window, room, info, authToken, serverEndedState, supportCallRepository)
    }

    fun switchCamera() {
        // Does nothing when there is no camera publication or its track is not a LocalVideoTrack.
        val track = room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        track?.switchCamera()
    }

    fun toggleCamera() {
        if (!connected) return
        // Turning the camera on without permission only launches the request and returns; the
        // launcher callback then enables it.
        if (!cameraOn && !hasPermission(ctx, Manifest.permission.CAMERA)) {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        // The target is taken from the state at tap time. For example, cameraOn false gives target
        // true; on success the local track is fetched, while on failure cameraOn stays unchanged
        // and the status explains.
        val target = !cameraOn
        scope.launch {
            try {
                room.localParticipant.setCameraEnabled(target)
                cameraOn = target
                localVideoTrack = if (target) {
                    room.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
                } else {
                    null
                }
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status = ctx.getString(R.string.video_camera_unavailable)
            }
        }
    }

    fun toggleMic() {
        if (!connected) return
        // Same pattern as the camera: micOn changes only after setMicrophoneEnabled returns
        // without throwing.
        val target = !micOn
        scope.launch {
            try {
                room.localParticipant.setMicrophoneEnabled(target)
                micOn = target
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                status = ctx.getString(R.string.video_microphone_unavailable)
            }
        }
    }

    fun toggleSpeaker() {
        // Unlike the other toggles, this works before the call connects, as long as the room has
        // an AudioSwitchHandler.
        val handler = room.audioHandler as? AudioSwitchHandler ?: return
        val target = !speakerOn
        // Speaker off selects Speakerphone, speaker on selects Earpiece. Devices are matched by
        // exact class.
        val wanted = if (!speakerOn) AudioDevice.Speakerphone::class.java else AudioDevice.Earpiece::class.java
        // If the wanted device is not among the available ones, nothing is selected and speakerOn stays.
        handler.availableAudioDevices.firstOrNull { it.javaClass == wanted }?.let { handler.selectDevice(it); speakerOn = target }
    }

    // Children are drawn in order: the remote video or the status text, then the local preview,
    // then the controls, then the chat overlay on top of all of them.
    Box(modifier = Modifier.fillMaxSize()) {
        if (remoteVideoTrack != null) {
            TrackVideoView(
                room = room,
                track = remoteVideoTrack,
                modifier = Modifier.fillMaxSize(),
            )
        } else {
            // Shown while no remote video track is set, so the status text is the only feedback
            // during setup and after errors.
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(status, style = MaterialTheme.typography.bodyLarge)
                Text(
                    "Room: ${info.room}",
                    modifier = Modifier.padding(top = 8.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Local preview, only while the camera is on.
        if (localVideoTrack != null && cameraOn) {
            TrackVideoView(
                room = room,
                track = localVideoTrack,
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(12.dp)
                    .size(width = 120.dp, height = 160.dp),
            )
        }
        // Controls row.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(horizontal = 16.dp)
                .padding(bottom = 28.dp),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Flipping needs a published camera, so it is enabled only when connected and the
            // camera is on.
            FilledTonalIconButton(onClick = { switchCamera() }, modifier = Modifier.size(56.dp), enabled = connected && cameraOn) {
                Icon(Icons.Default.FlipCameraIos, contentDescription = stringResource(R.string.video_switch_cam))
            }
            FilledTonalIconButton(onClick = { toggleCamera() }, modifier = Modifier.size(56.dp), enabled = connected) {
                Icon(if (cameraOn) Icons.Default.Videocam else Icons.Default.VideocamOff, contentDescription = stringResource(R.string.video_camera))
            }
            FilledTonalIconButton(onClick = { toggleMic() }, modifier = Modifier.size(56.dp), enabled = connected) {
                Icon(if (micOn) Icons.Default.Mic else Icons.Default.MicOff, contentDescription = stringResource(R.string.video_microphone))
            }
            FilledTonalIconButton(onClick = { toggleSpeaker() }, modifier = Modifier.size(56.dp)) {
                Icon(if (speakerOn) Icons.Default.VolumeUp else Icons.Default.Hearing, contentDescription = stringResource(R.string.video_audio_cd))
            }
            // Opening the chat clears the unread count.
            FilledTonalIconButton(onClick = { chatOpen = true; unread = 0 }, modifier = Modifier.size(56.dp)) {
                // Unread count shown on top of the chat icon.
                Box(contentAlignment = Alignment.TopEnd) {
                    Icon(Icons.Default.Chat, contentDescription = stringResource(R.string.video_chat_title))
                    if (unread > 0) {
                        Box(
                            modifier = Modifier
                                .size(16.dp)
                                .background(Color(0xFFE53935), CircleShape),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("$unread", color = Color.White, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
            FilledIconButton(
                onClick = {
                    if (leaving) return@FilledIconButton
                    leaving = true
                    scope.launch {
                        // The server is told to end the call only when there is a call id and a
                        // token. The room is then disconnected before onLeave is called.
                        if (info.callId > 0 && authToken.isNotBlank()) {
                            supportCallRepository.endCall(authToken, info.callId)
                        }
                        room.disconnect()
                        onLeave()
                    }
                },
                modifier = Modifier.size(56.dp),
                colors = IconButtonDefaults.filledIconButtonColors(containerColor = Color(0xFFE53935)),
            ) {
                Icon(Icons.Default.CallEnd, contentDescription = stringResource(R.string.video_hangup))
            }
        }
        // In-call chat overlay.
        if (chatOpen) {
            // The overlay fills the screen over the video, and imePadding keeps the input row
            // above the keyboard.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color(0xE60E1420))
                    .navigationBarsPadding()
                    .imePadding()
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(
                        stringResource(R.string.video_chat_title),
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    IconButton(onClick = { chatOpen = false }) {
                        Icon(Icons.Default.Close, contentDescription = null, tint = Color.White)
                    }
                }
                chatError?.let {
                    Text(it, color = Color(0xFFFCA5A5), modifier = Modifier.padding(bottom = 8.dp))
                }
                val listState = rememberLazyListState()
                // Keyed on the list size, so it scrolls to the newest message whenever a message
                // is added or removed in a way that changes the count.
                LaunchedEffect(messages.size) {
                    if (messages.isNotEmpty()) listState.animateScrollToItem(messages.size - 1)
                }
                if (messages.isEmpty()) {
                    Text(stringResource(R.string.video_no_messages), color = Color(0xFF93A3BA), modifier = Modifier.padding(top = 12.dp))
                }
                LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), state = listState, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are built by index into messages.
                    items(messages.size, contentType = ItemContentTypeAt(DefaultContentType, messages)) { ChatMessageRow(messages[it]) }
                }
                Row(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = draft,
                        onValueChange = { draft = it },
                        modifier = Modifier.weight(1f),
                        placeholder = { Text(stringResource(R.string.video_chat_hint)) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(
                            focusedTextColor = Color.White,
                            unfocusedTextColor = Color.White,
                            focusedContainerColor = Color(0xFF1E293B),
                            unfocusedContainerColor = Color(0xFF1E293B),
                            cursorColor = Color(0xFFF2B705),
                            focusedBorderColor = Color(0xFFF2B705),
                            unfocusedBorderColor = Color(0xFF475569),
                        ),
                    )
                    IconButton(
                        onClick = {
                            val text = draft.trim()
                            if (text.isEmpty() || !connected || chatSending) return@IconButton
                            val payload = text.toByteArray()
                            if (payload.size > 4096) {
                                chatError = ctx.getString(R.string.video_chat_too_long)
                                return@IconButton
                            }
                            chatError = null
                            val from = room.localParticipant.identity?.value ?: ctx.getString(R.string.video_me)
                            chatSending = true
                            scope.launch {
                                try {
                                    // getOrThrow turns a failed Result into an exception, so the
                                    // catch below reports it and the message is not added.
                                    room.localParticipant.publishData(payload).getOrThrow()
                                    messages.add(ChatMsg(from, text, true))
                                    // The list keeps at most 200 entries: adding the 201st removes
                                    // the oldest.
                                    if (messages.size > 200) messages.removeAt(0)
                                    // The draft is cleared only if it still holds the sent text,
                                    // so anything typed during the send is kept.
                                    if (draft.trim() == text) draft = ""
                                } catch (e: CancellationException) {
                                    throw e
                                } catch (_: Exception) {
                                    chatError = ctx.getString(R.string.video_chat_failed)
                                } finally {
                                    chatSending = false
                                }
                            }
                        },
                        enabled = connected && !chatSending && draft.isNotBlank(),
                    ) {
                        Icon(Icons.Default.Send, contentDescription = stringResource(R.string.video_chat_send))
                    }
                }
            }
        }
    }
}

/**
 * One chat message: own messages sit on the right under "you", the others' on the left under
 * the sender's name.
 */
@Composable
private fun ChatMessageRow(msg: ChatMsg) {
    // Own messages align to the end with the "you" label; others align to the start with their
    // sender name and a different bubble color.
    Column(
        modifier = Modifier.fillMaxWidth(),
        horizontalAlignment = if (msg.mine) Alignment.End else Alignment.Start,
    ) {
        Text(
            if (msg.mine) stringResource(R.string.video_you) else msg.sender,
            color = Color(0xFF93A3BA),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            msg.text,
            color = Color.White,
            modifier = Modifier
                .background(if (msg.mine) Color(0xFF334155) else Color(0xFF1E293B), RoundedCornerShape(12.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Renders [track] in a [TextureViewRenderer] initialised by [room]; the renderer is detached
 * from the track and released when the view goes away.
 */
@Composable
private fun TrackVideoView(room: Room, track: VideoTrack?, modifier: Modifier) {
    // factory runs once per view, so a changed track is handled only in update. onRelease detaches
    // the renderer from the track and releases it.
    AndroidView(
        factory = { context -> TextureViewRenderer(context).also { renderer -> room.initVideoRenderer(renderer) } },
        modifier = modifier,
        onRelease = { renderer ->
            track?.removeRenderer(renderer)
            renderer.release()
        },
        // The renderer leaves the track it showed before (kept in its tag) when the track changes.
        update = { renderer ->
            (renderer.tag as? VideoTrack)?.takeIf { it != track }?.removeRenderer(renderer)
            renderer.tag = track
            track?.addRenderer(renderer)
        },
    )
}

/**
 * True only when checkSelfPermission returns PERMISSION_GRANTED for the given permission.
 */
private fun hasPermission(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
