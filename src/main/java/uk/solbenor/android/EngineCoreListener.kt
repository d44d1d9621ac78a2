/*
 * Turns Linphone core callbacks into changes to the shared PhoneEngine state, and then notifies
 * the engine's observers. Registration changes of the default account set the status text. On
 * success they also refresh the directories and report the installation. Call state changes finish
 * or undo consultation steps and reset conference state once no call is live. They also send
 * incoming calls to CallService and stop that service when the last call ends. Audio device
 * updates and messages in the engine's own chats also end in engine.changed().
 */
package uk.solbenor.android

import android.content.Intent
import android.util.Log
import org.linphone.core.Account
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.ChatMessage
import org.linphone.core.ChatRoom
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Reason
import org.linphone.core.RegistrationState

internal class EngineCoreListener(private val engine: PhoneEngine) : CoreListenerStub() {
    override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {
        // Only the default account drives the status. Registration events for any other account in
        // the core are ignored.
        if (core.defaultAccount != account) return
        Log.i("SolbeNorPush", "SIP registration state: ${state?.name}")
        Log.i(
            "SolbeNorPush",
            "Registration detail: code=${account.errorInfo.protocolCode} reason=${account.error} " +
                "requestedExpiry=${account.params.expires} network=${core.isNetworkReachable}",
        )
        engine.status = when (state) {
            RegistrationState.Ok -> "Connected"
            RegistrationState.Progress -> "Connecting…"
            RegistrationState.Failed -> "Registration failed · check account settings"
            RegistrationState.Cleared -> "Disconnected"
            else -> "Not connected"
        }
        // Any state other than Ok marks every team member Unknown. This matches
        // refreshDirectories, which only creates subscriptions while registered.
        if (state == RegistrationState.Ok) {
            engine.refreshDirectories()
            engine.reportInstallation()
        } else engine.team.forEach { it.status = "Unknown" }
        engine.changed()
    }

    override fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) {
        // This is a source call that cancelConsultation found still Pausing. It is resumed once it
        // reports Paused. The resume is posted to the main handler and is skipped if the call is
        // no longer live by then.
        if (call == engine.resumeAfterPause && state == Call.State.Paused) {
            engine.resumeAfterPause = null
            engine.main.post { if (call in engine.liveCalls) call.resume() }
        }
        // beginConsultation parks the destination here while the first call pauses, so the second
        // leg starts only after the source reports Paused. If starting it throws, the message
        // becomes the notice and the consultation is undone.
        if (call == engine.consultationSource && state == Call.State.Paused && engine.pendingConsultation != null) {
            val destination = engine.pendingConsultation!!
            engine.pendingConsultation = null
            engine.main.post {
                runCatching { engine.startConsultationCall(destination) }
                    .onFailure { engine.notice = it.message ?: ""; engine.cancelConsultation() }
            }
        }
        if (state in listOf(Call.State.End, Call.State.Error, Call.State.Released)) {
            // When the second leg ends, the held first call is resumed if it is still live and
            // paused. When the first leg ends, only the bookkeeping is dropped and the second call
            // is left alone.
            if (call == engine.consultationCall) {
                val original = engine.consultationSource
                engine.consultationCall = null
                engine.consultationSource = null
                engine.pendingConsultation = null
                engine.main.post { if (original in engine.liveCalls && original?.state == Call.State.Paused) original?.resume() }
            } else if (call == engine.consultationSource) {
                engine.consultationSource = null; engine.consultationCall = null; engine.pendingConsultation = null
            }
            if (engine.liveCalls.isEmpty()) { engine.localConference = null; engine.conferenceHeld = false }
        }
        when (state) {
            Call.State.IncomingReceived -> {
                Log.i("SolbeNorPush", "SIP incoming call received")
                engine.voicemail.stop()
                // This call is itself counted, so any other non-ended call gives a count of 2 or
                // more and the call is declined as busy. With no other call the count is 1 and the
                // ringing UI starts.
                if (core.calls.count { it.state !in engine.endStates } > 1) {
                    call.decline(Reason.Busy)
                } else CallService.incoming(engine.context)
            }
            Call.State.Error -> engine.notice = "Call failed (${call.reason}). Check the number and PBX connection."
            Call.State.Connected -> CallService.dismiss(engine.context)
            else -> Unit
        }
        // Cleanup happens only when the ended call leaves no other non-ended call. The microphone
        // is switched back on and the call service is stopped and dismissed.
        if (state in engine.endStates && engine.call == null) {
            core.isMicEnabled = true
            engine.context.stopService(Intent(engine.context, CallService::class.java))
            CallService.dismiss(engine.context)
        }
        engine.changed()
    }

    override fun onAudioDeviceChanged(core: Core, audioDevice: AudioDevice) = engine.changed()
    override fun onAudioDevicesListUpdated(core: Core) = engine.changed()

    override fun onMessageReceived(core: Core, room: ChatRoom, message: ChatMessage) {
        // chats holds only rooms of the default identity, so messages for other local addresses
        // raise no alert.
        if (room !in engine.chats) return
        ChatAlerts.show(engine.context, room.peerAddress.displayName ?: room.peerAddress.username ?: "New message")
        engine.changed()
    }
}
