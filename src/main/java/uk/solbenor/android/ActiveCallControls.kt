/*
 * Builds the in-call control panel as a vertical column of buttons, chosen from the current state
 * of the phone engine. view() reads phone.call once and picks one of three layouts: conference,
 * consultation or ordinary call. Every button routes its action through perform, which calls
 * redraw only after the action succeeds and shows a toast if it throws. keypadOpen lives on the
 * instance, so it outlasts each freshly built layout, and destination asks for a number before
 * running a transfer or consultation.
 */
package uk.solbenor.android

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import org.linphone.core.Call

class ActiveCallControls(
    private val context: Context,
    private val phone: PhoneEngine,
    private val audio: () -> Unit,
    private val redraw: () -> Unit,
) {
    /**
     * Kept on the instance rather than in the view, so a layout built by a later view() call keeps
     * the keypad open or closed.
     */
    private var keypadOpen = false

    /**
     * A failed action skips redraw, so the panel stays as it was, and the toast shows the
     * exception message, or a generic one when the message is null.
     */
    private fun perform(action: () -> Unit) {
        try {
            action()
            redraw()
        } catch (error: Exception) {
            Toast.makeText(
                context,
                error.message ?: "Call action failed",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    fun view(): LinearLayout = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        // With no current call, the column is returned empty.
        val call = phone.call ?: return@apply
        // Paused counts as active, so a held call can still be transferred, while any state not
        // listed leaves those buttons disabled.
        val active = call.state in listOf(
            Call.State.StreamsRunning,
            Call.State.Connected,
            Call.State.Paused,
            Call.State.PausedByRemote,
        )
        addAction("Audio") { audio() }
        // Mute stays usable during a conference even when phone.call itself is not in an active
        // state.
        addAction(
            if (phone.core.isMicEnabled) "Mute" else "Unmute",
            active || phone.localConference != null,
        ) { phone.core.isMicEnabled = !phone.core.isMicEnabled }
        // The conference layout returns early, so it offers only End conference instead of hold,
        // keypad, transfer and End call.
        if (phone.localConference != null) {
            addView(TextView(context).apply {
                // For example, two live calls read "you and 2 callers".
                text = "Conference · you and ${phone.liveCalls.size} callers"
                setTextColor(Color.WHITE)
                textSize = 16f
            })
            addAction(if (phone.conferenceHeld) "Resume conference" else "Hold conference") {
                phone.holdConference()
            }
            addAction("End conference", danger = true) { phone.endConference() }
            return@apply
        }
        addAction(if (call.state == Call.State.Paused) "Resume" else "Hold", active && !phone.consulting) {
            phone.hold()
        }
        addAction(if (keypadOpen) "Hide keypad" else "Keypad", call.state == Call.State.StreamsRunning) {
            keypadOpen = !keypadOpen
        }
        if (keypadOpen) {
            // Each string is one row and each character one key, giving four rows of three
            // buttons.
            listOf("123", "456", "789", "*0#").forEach { rowText ->
                addView(LinearLayout(context).apply {
                    rowText.forEach { key ->
                        addView(
                            Button(context).apply {
                                text = key.toString()
                                contentDescription = "Send $key"
                                textSize = 22f
                                isEnabled = call.state == Call.State.StreamsRunning
                                setOnClickListener {
                                    perform {
                                        // Checked at click time, since the call captured when the
                                        // layout was built may have ended; a non-zero sendDtmf
                                        // result also fails, and perform shows the check message.
                                        check(
                                            phone.liveCalls.contains(call) &&
                                                call.sendDtmf(key) == 0,
                                        ) { "Unable to send tone" }
                                    }
                                }
                            },
                            LinearLayout.LayoutParams(
                                0,
                                (52 * context.resources.displayMetrics.density).toInt(),
                                1f,
                            ),
                        )
                    }
                })
            }
        }
        // Complete and Merge wait on canCompleteConsultation, while Cancel is always enabled.
        if (phone.consulting) {
            addView(TextView(context).apply {
                text = "First caller on hold · speak to the second person " +
                    "before completing"
                setTextColor(Color.WHITE)
                textSize = 14f
            })
            addAction("Complete attended transfer", phone.canCompleteConsultation) {
                phone.completeAttendedTransfer()
            }
            addAction("Merge conference", phone.canCompleteConsultation) {
                phone.mergeConference()
            }
            addAction("Cancel consultation / return") { phone.cancelConsultation() }
        } else {
            addAction("Blind transfer", active) {
                destination("Blind transfer") { target -> phone.transfer(target) }
            }
            // Attended transfer and Conference both start a consultation and differ only in dialog
            // title; the choice between completing and merging comes later.
            addAction("Attended transfer", active) {
                destination("Attended transfer") { target -> phone.beginConsultation(target) }
            }
            addAction("Conference", active) {
                destination("Conference — call another person") { target -> phone.beginConsultation(target) }
            }
        }
        addAction("End call", danger = true) { phone.hangup() }
    }

    private fun LinearLayout.addAction(
        label: String,
        enabled: Boolean = true,
        danger: Boolean = false,
        action: () -> Unit,
    ) = addView(
        Button(context).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            // 52 dp converted to pixels, so a density of 2.0 gives 104 px.
            minHeight = (52 * resources.displayMetrics.density).toInt()
            // The disabled state set comes first because ColorStateList takes the first match and
            // the empty set matches every state.
            setTextColor(
                ColorStateList(
                    arrayOf(
                        intArrayOf(-android.R.attr.state_enabled),
                        intArrayOf(),
                    ),
                    intArrayOf(Color.GRAY, Color.WHITE),
                ),
            )
            backgroundTintList = ColorStateList.valueOf(
                if (danger) Color.rgb(177, 37, 37) else Color.rgb(48, 50, 52),
            )
            this.isEnabled = enabled
            setOnClickListener { perform(action) }
        },
        LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT,
        ),
    )

    private fun destination(title: String, action: (String) -> Unit) {
        // Captured when the dialog opens, so a click can detect that the active call has since
        // changed.
        val call = phone.call
        val input = EditText(context).apply {
            hint = "Number or extension"
            inputType = InputType.TYPE_CLASS_PHONE
            // Stops the typed text from being saved and restored with the view hierarchy's state.
            isSaveEnabled = false
        }
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(input)
            .setPositiveButton("Call", null)
            .setNegativeButton("Cancel", null)
            .create()
        dialog.setOnShowListener {
            // Set after show, replacing the builder's null listener, so an empty entry keeps the
            // dialog open with an error instead of dismissing.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val target = input.text.toString().trim()
                if (target.isEmpty()) {
                    input.error = "Enter a number or extension"
                    return@setOnClickListener
                }
                perform {
                    check(
                        call != null &&
                            phone.liveCalls.contains(call) &&
                            phone.call == call,
                    ) {
                        "The active call has changed. Close this window and try again."
                    }
                    // The dialog is dismissed only after the action succeeds, so on failure it
                    // stays open for another try.
                    action(target)
                    dialog.dismiss()
                }
            }
        }
        dialog.show()
    }
}
