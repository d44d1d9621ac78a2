/*
 * Handles a decline broadcast. It hangs up only when the intent's call_id matches CallService and
 * the current call is still ringing, and then it calls CallService.dismiss.
 */
package uk.solbenor.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.linphone.core.Call

class DeclineCallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val phone = (context.applicationContext as SolbeNorApp).phone
        if (CallService.matches(context, intent.getStringExtra("call_id"))) {
            if (phone.call?.state == Call.State.IncomingReceived) { phone.hangup(); CallService.dismiss(context) }
        }
    }
}
