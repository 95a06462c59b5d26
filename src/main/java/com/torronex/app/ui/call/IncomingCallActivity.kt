/*
 * Shows a full-screen prompt for an incoming support call, rings and vibrates until the customer
 * answers or rejects, then hosts the call itself. onCreate starts ringing, reads the extras that
 * newIntent packs, and keeps requestId and callbackToken in fields so reportResult can send the
 * answer to the server later. The Compose flag accepted drives both the screen content and the
 * polling effect: while it is false the prompt shows and the call state is polled; once true,
 * VideoCallScreen replaces the prompt. The fields player and vibrator are set by startRinging and
 * cleared by stopRinging, which the buttons, the polling loop and onDestroy all call.
 */
package com.torronex.app.ui.call

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.torronex.app.R
import com.torronex.app.core.Config
import com.torronex.app.core.LocaleHelper
import com.torronex.app.core.SettingsStore
import com.torronex.app.core.TokenStore
import com.torronex.app.data.RequestRepository
import com.torronex.app.data.SupportCallRepository
import com.torronex.app.data.model.VideoTokenInfo
import com.torronex.app.ui.theme.TorroNexTheme
import com.torronex.app.ui.video.VideoCallScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Full-screen incoming support call: rings, lets the customer answer or reject, then shows the call.
class IncomingCallActivity : ComponentActivity() {

    /**
     * Looping ringtone player; it stays null when no ringtone URI resolves or when setup throws
     * before the assignment completes, and it is reset to null by stopRinging.
     */
    private var player: MediaPlayer? = null
    /**
     * Taken from the launch intent and 0 when absent; reportResult sends nothing unless it is
     * above 0.
     */
    private var requestId = 0
    private var vibrator: Vibrator? = null
    /**
     * When blank, both onCreate and reportResult fall back to the stored login token.
     */
    private var callbackToken = ""

    // Locale with the user's saved language.
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrapFromSettings(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Wake the screen and show the call UI above the keyguard (lock screen).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        }

        // Ringing starts before the extras are read and keeps going until stopRinging runs.
        startRinging()

        // Missing extras become empty strings; with a blank url or token, pressing Answer stops
        // the ringing but leaves the prompt on screen, because the condition below stays false.
        val url = intent.getStringExtra(EXTRA_URL) ?: ""
        val room = intent.getStringExtra(EXTRA_ROOM) ?: ""
        val token = intent.getStringExtra(EXTRA_TOKEN) ?: ""
        val from = intent.getStringExtra(EXTRA_FROM) ?: getString(R.string.incoming_from_default)
        // Any mode other than exactly "audio", including a missing one, is treated as video.
        val isAudio = intent.getStringExtra(EXTRA_MODE) == "audio"

        requestId = intent.getIntExtra(EXTRA_REQUEST_ID, 0)
        callbackToken = intent.getStringExtra(EXTRA_CALLBACK_TOKEN) ?: ""

        // Point API calls at the saved server; fall back to the logged-in token if none was passed in.
        Config.baseUrl = SettingsStore(applicationContext).baseUrl()
        // Ends up blank only when neither a callback token nor a stored token exists, and in that
        // case call-state polling is skipped.
        val authToken = callbackToken.ifBlank { TokenStore(applicationContext).token() ?: "" }

        // Drop the incoming-call notification now that the call screen is open.
        // The ringtone keeps playing via the MediaPlayer started above.
        try {
            // The default of 1 matches the default notifId in newIntent.
            val notifId = intent.getIntExtra(EXTRA_NOTIF_ID, 1)
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).cancel(notifId)
        } catch (_: Exception) {}

        setContent {
            TorroNexTheme {
                var accepted by remember { mutableStateOf(false) }

                // While the call is unanswered, poll its state every 3 s and close this
                // screen once the caller ends it.
                LaunchedEffect(accepted) {
                    // Call id defaults to 0 when absent, which disables polling.
                    val cid = intent.getIntExtra(EXTRA_CALL_ID, 0)
                    // The effect is keyed on accepted, so pressing Answer cancels the running
                    // loop, and the relaunched effect returns here at once.
                    if (accepted || cid <= 0 || authToken.isBlank()) return@LaunchedEffect
                    val repo = SupportCallRepository()
                    // getOrNull turns a failed request into null, which is not "closed", so
                    // network errors keep the loop polling rather than closing the screen.
                    var st = repo.callState(authToken, cid, false).getOrNull()
                    while (st != "closed") {
                        delay(3000)
                        st = repo.callState(authToken, cid, false).getOrNull()
                    }
                    stopRinging()
                    Toast.makeText(this@IncomingCallActivity, R.string.video_call_ended, Toast.LENGTH_SHORT).show()
                    finish()
                }

                Surface(modifier = Modifier.fillMaxSize()) {
                    if (accepted && url.isNotBlank() && token.isNotBlank()) {
                        val info = VideoTokenInfo(
                            url = url,
                            room = room,
                            token = token,
                            identity = "customer",
                            callId = intent.getIntExtra(EXTRA_CALL_ID, 0),
                        )
                        // Ending the call from the call screen closes this activity.
                        VideoCallScreen(info, isAudio, authToken, { finish() })
                    } else {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(32.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = if (isAudio) "📞" else "📹",
                                style = MaterialTheme.typography.displayMedium,
                            )
                            Text(
                                text = getString(if (isAudio) R.string.incoming_call_audio else R.string.incoming_call_video),
                                modifier = Modifier.padding(top = 16.dp),
                                style = MaterialTheme.typography.headlineSmall,
                            )
                            Text(
                                text = getString(R.string.incoming_calling_you_fmt, from),
                                modifier = Modifier.padding(top = 8.dp),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.bodyLarge,
                            )

                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(top = 48.dp),
                                horizontalArrangement = Arrangement.SpaceEvenly,
                                verticalAlignment = Alignment.Top,
                            ) {
                                // Reject stops the alerts, reports false and closes the screen;
                                // the report runs in its own IO scope rather than one tied to this
                                // activity.
                                Button(
                                    onClick = { stopRinging(); reportResult(false); finish() },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFE53935)),
                                ) { Text(getString(R.string.incoming_reject)) }
                                // Answer reports true and flips accepted, which recomposes into
                                // the call screen when url and token are present.
                                Button(
                                    onClick = { stopRinging(); reportResult(true); accepted = true },
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF43A047)),
                                ) { Text(getString(R.string.incoming_answer)) }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun startRinging() {
        try {
            // Tries the user's chosen ringtone first, then the system default ringtone, then the
            // default notification sound.
            val uri = RingtoneManager.getActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (uri != null) {
                player = MediaPlayer().apply {
                    setDataSource(applicationContext, uri)
                    setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
                    )
                    // Loops until stopRinging stops and releases the player.
                    isLooping = true
                    // Prepares synchronously; if setDataSource or prepare throws, the catch below
                    // swallows it, player stays null and only the vibration alerts the user.
                    prepare()
                    start()
                }
            }
        } catch (_: Exception) {}

        // Physical alert alongside the ringtone.
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }
            // Buzz — pause — buzz — pause, repeating until the call is answered/dismissed.
            val pattern = longArrayOf(0, 700, 800)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 restarts the pattern from its start until cancel is called.
                vibrator?.vibrate(VibrationEffect.createWaveform(pattern, 0))
            } else {
                @Suppress("DEPRECATION")
                vibrator?.vibrate(pattern, 0)
            }
        } catch (_: Exception) {}
    }

    /**
     * Sends the user's answer to the server without waiting for it; the outcome shows only as a
     * toast.
     */
    private fun reportResult(accepted: Boolean) {
        // The base URL is reloaded from settings before each report, matching what onCreate set.
        Config.baseUrl = SettingsStore(applicationContext).baseUrl()
        // This is null only when callbackToken is blank and no login token is stored.
        val apiToken = callbackToken.ifBlank { TokenStore(applicationContext).token() }
        val reqId = requestId
        if (apiToken != null && reqId > 0) {
            // Visible feedback on whether the callback went through.
            CoroutineScope(Dispatchers.IO).launch {
                // Thrown exceptions are folded into a failed Result, so every attempt ends in one
                // of the two toasts below.
                val result = try {
                    RequestRepository().reportCallResult(apiToken, reqId, accepted)
                } catch (e: Exception) {
                    Result.failure(e)
                }
                // Toasts must be shown on the main thread, while the request runs on an IO thread.
                runOnUiThread {
                    if (result.isSuccess) {
                        Toast.makeText(this@IncomingCallActivity, getString(R.string.incoming_result_sent_fmt, getString(if (accepted) R.string.incoming_accepted_word else R.string.incoming_rejected_word)), Toast.LENGTH_SHORT).show()
                    } else {
                        // The failure toast includes the error message, or an empty string when
                        // there is none, plus the base URL that was used.
                        Toast.makeText(this@IncomingCallActivity, getString(R.string.incoming_result_failed_fmt, result.exceptionOrNull()?.message ?: "", Config.baseUrl), Toast.LENGTH_LONG).show()
                    }
                }
            }
        } else {
            // Explains why nothing was sent by showing whether a token existed and the request id,
            // which is 0 when the extra was missing.
            Toast.makeText(this, getString(R.string.incoming_result_not_sent_fmt, (apiToken != null).toString(), reqId), Toast.LENGTH_LONG).show()
        }
    }

    private fun stopRinging() {
        // Player and vibrator are each wrapped in their own try, so a failure while stopping the
        // player cannot keep the vibration going.
        try { player?.stop(); player?.release() } catch (_: Exception) {}
        try { vibrator?.cancel() } catch (_: Exception) {}
        // Clearing the fields makes later calls harmless, since the buttons, the polling loop and
        // onDestroy can all call this.
        player = null
        vibrator = null
    }

    override fun onDestroy() {
        // Covers every other way the screen closes, such as the system destroying it, so the
        // alerts never outlive the activity.
        stopRinging()
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_CALL_ID = "callId"
        private const val EXTRA_REQUEST_ID = "requestId"
        private const val EXTRA_CALLBACK_TOKEN = "callbackToken"
        private const val EXTRA_URL = "url"
        private const val EXTRA_ROOM = "room"
        private const val EXTRA_TOKEN = "token"
        private const val EXTRA_FROM = "from"
        private const val EXTRA_MODE = "mode"
        private const val EXTRA_NOTIF_ID = "notifId"

        /**
         * Builds the launch intent; mode defaults to video, notifId to 1 and callbackToken to
         * blank, which makes the activity fall back to the stored login token.
         */
        fun newIntent(
            ctx: Context,
            callId: Int,
            requestId: Int,
            url: String,
            room: String,
            token: String,
            from: String,
            mode: String = "video",
            notifId: Int = 1,
            callbackToken: String = "",
        ): Intent = Intent(ctx, IncomingCallActivity::class.java).apply {
            // Needed because the intent may be started from a non-activity context, such as a
            // service or a receiver.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_CALL_ID, callId)
            putExtra(EXTRA_REQUEST_ID, requestId)
            putExtra(EXTRA_CALLBACK_TOKEN, callbackToken)
            putExtra(EXTRA_URL, url)
            putExtra(EXTRA_ROOM, room)
            putExtra(EXTRA_TOKEN, token)
            putExtra(EXTRA_FROM, from)
            putExtra(EXTRA_MODE, mode)
            putExtra(EXTRA_NOTIF_ID, notifId)
        }
    }
}
