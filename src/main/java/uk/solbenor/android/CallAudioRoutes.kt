/*
 * Builds a single-choice dialog offering at most one earpiece and one speaker output. It applies
 * the pick through PhoneEngine.selectAudio, then calls changed and closes the dialog. Any failure
 * while loading devices or applying a choice is shown as a long toast instead of propagating.
 */
package uk.solbenor.android

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.widget.Toast
import org.linphone.core.AudioDevice

/** Chooser for the earpiece or speaker route of the current call, call group or next call. */
object CallAudioRoutes {
    fun show(
        context: Context,
        phone: PhoneEngine,
        changed: () -> Unit,
    ) {
        try {
            phone.core.reloadSoundDevices()
            // The route being edited is the local conference's output, else the current call's,
            // else the core default used for the next call.
            val target = phone.localConference?.outputAudioDevice
                ?: phone.call?.outputAudioDevice
                ?: phone.core.defaultOutputAudioDevice
            val devices = phone.core.extendedAudioDevices.filter {
                it.hasCapability(AudioDevice.Capabilities.CapabilityPlay)
            }
            val kinds = listOf(AudioDevice.Type.Earpiece, AudioDevice.Type.Speaker)
            // For each kind, the device matching the target's id wins, otherwise the first device
            // of that kind. A missing kind is dropped, so the list holds zero to two entries with
            // the earpiece first.
            val choices = kinds.mapNotNull { kind ->
                devices.firstOrNull { it.type == kind && it.id == target?.id }
                    ?: devices.firstOrNull { it.type == kind }
            }
            if (choices.isEmpty()) throw IllegalStateException("No call audio devices are available.")
            val labels = choices.map {
                when (it.type) {
                    AudioDevice.Type.Earpiece -> "Phone"
                    AudioDevice.Type.Speaker -> "Speaker"
                    else -> it.deviceName
                }
            }
            // The preselected row is matched by type only. When the target is neither earpiece nor
            // speaker, the index is -1 and no row is checked.
            AlertDialog.Builder(context)
                .setTitle(if (phone.call == null) "Audio for the next call" else "Call audio")
                .setSingleChoiceItems(
                    labels.toTypedArray(),
                    choices.indexOfFirst { it.type == target?.type },
                ) { dialog: DialogInterface, which: Int ->
                    try {
                        phone.selectAudio(choices[which])
                        changed()
                        dialog.dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(context, e.message ?: "Unable to change audio", Toast.LENGTH_LONG).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        } catch (e: Exception) {
            Toast.makeText(context, e.message ?: "Unable to load audio devices", Toast.LENGTH_LONG).show()
        }
    }
}
