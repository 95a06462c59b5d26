// Stand-in for the LiveKit Android client's AudioSwitchHandler: like the real one it runs Twilio's
// AudioSwitch while the room is connected; the stand-in has no audio of its own to route.
package io.livekit.android.audio

import android.content.Context
import com.twilio.audioswitch.AudioDevice
import com.twilio.audioswitch.AudioSwitch

class AudioSwitchHandler internal constructor(private val context: Context) {
    /** Order in which devices are preferred; read when the room connects. */
    var preferredDeviceList: List<Class<out AudioDevice>>? = null

    private var audioSwitch: AudioSwitch? = null

    val availableAudioDevices: List<AudioDevice> get() = audioSwitch?.availableAudioDevices.orEmpty()

    val selectedAudioDevice: AudioDevice? get() = audioSwitch?.selectedAudioDevice

    fun selectDevice(audioDevice: AudioDevice?) {
        audioSwitch?.selectDevice(audioDevice)
    }

    internal fun start() {
        if (audioSwitch != null) return
        val preferred = preferredDeviceList
        audioSwitch = (if (preferred != null) AudioSwitch(context, preferredDeviceList = preferred) else AudioSwitch(context))
            .also { it.start { _, _ -> } }
    }

    internal fun stop() {
        audioSwitch?.stop()
        audioSwitch = null
    }
}
