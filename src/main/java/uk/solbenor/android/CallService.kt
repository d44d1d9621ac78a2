/*
 * Runs a foreground service for as long as the app's phone reports a current call, and builds the
 * notifications that go with a call. The service itself only posts an "active call" notification
 * and stops at once if no call exists. The companion keeps process-wide state for the ringing call
 * and gives it a random id. incoming() posts notification 21, whose view, answer and decline
 * intents carry that id, and matches() later checks that such an id still names a live ringing
 * call. connecting() posts a placeholder as notification 22; incoming() replaces it, and dismiss()
 * removes both.
 */
package uk.solbenor.android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.Person
import java.util.UUID
import org.linphone.core.Call

class CallService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no current call the service has nothing to keep alive, so it stops before calling
        // startForeground.
        val call = (application as SolbeNorApp).phone.call
        if (call == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = notification(this, "Call in progress", incoming = false)
        // On Android 11 and later the microphone type is passed so the service may keep capturing
        // audio in the background. Id 20 keeps this notification apart from 21 and 22, which the
        // companion uses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) startForeground(20, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        else startForeground(20, notification)
        // The system does not restart the service after killing it, because it would have no call
        // to attach to.
        return START_NOT_STICKY
    }

    companion object {
        /**
         * ringingCall and ringingId change together in incoming() and dismiss(). ringingCall is
         * null whenever no call is ringing.
         */
        private var ringingCall: Call? = null
        private var ringingId = ""

        /**
         * An id from an intent matches only if it equals the current ringingId, a ringing call is
         * recorded, and that call is still in liveCalls. Intents left over from an earlier ring
         * carry an older UUID, so they fail.
         */
        fun matches(context: Context, id: String?): Boolean =
            id != null && id == ringingId && ringingCall != null &&
                (context.applicationContext as SolbeNorApp).phone.liveCalls.contains(ringingCall)

        internal fun incomingNotification(
            context: Context,
            id: String,
        ): Notification {
            // The call is read again from the phone here rather than taken from ringingCall, so
            // the label follows the phone's current call.
            val call = (context.applicationContext as SolbeNorApp).phone.call
            val caller = IncomingCaller.from(call)
            val manager = manager(context)
            // Creating a channel that already exists does not change its importance, so the user's
            // own channel setting is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager.createNotificationChannel(
                NotificationChannel("incoming-calls", "Incoming calls", NotificationManager.IMPORTANCE_HIGH),
            )
            // Builds an activity intent to IncomingCallActivity. Putting the id in the data URI
            // makes intents for different calls differ under PendingIntent matching, and
            // FLAG_UPDATE_CURRENT refreshes their extras.
            val fullScreen = fun(requestCode: Int, action: String) = PendingIntent.getActivity(
                context,
                requestCode,
                Intent(context, IncomingCallActivity::class.java).setAction(action).setData(
                    Uri.parse("solbenor-call:$id"),
                ).putExtra("call_id", id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The request codes 30, 31 and 32 and the two actions keep the view, answer and
            // decline PendingIntents from replacing each other.
            val viewIntent = fullScreen(30, "VIEW")
            val answerIntent = fullScreen(31, "ANSWER")
            // Decline goes to a broadcast receiver, so rejecting a call does not open any screen.
            val declineIntent = PendingIntent.getBroadcast(
                context,
                32,
                Intent(context, DeclineCallReceiver::class.java).setData(Uri.parse("solbenor-call:$id"))
                    .putExtra("call_id", id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // The full-screen intent reuses the view intent, so a locked phone shows
            // IncomingCallActivity. Ongoing stops the user from swiping the notification away
            // while the call rings.
            return NotificationCompat.Builder(context, "incoming-calls")
                .setSmallIcon(R.drawable.ic_solbenor)
                .setContentTitle(caller.notificationLabel)
                .setContentText("Incoming call")
                .setContentIntent(viewIntent)
                .setFullScreenIntent(viewIntent, true)
                .setStyle(
                    NotificationCompat.CallStyle.forIncomingCall(
                        Person.Builder()
                            .setName(caller.notificationLabel)
                            .setImportant(true)
                            .build(),
                        declineIntent,
                        answerIntent,
                    ),
                )
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .build()
        }

        private fun manager(context: Context) = context.getSystemService(NotificationManager::class.java)

        /**
         * The incoming flag picks the channel, its importance and the priority. All callers shown
         * here pass false, which gives the low-importance "active-calls" channel.
         */
        private fun notification(context: Context, title: String, incoming: Boolean): Notification {
            val channel = if (incoming) "incoming-calls" else "active-calls"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) manager(context).createNotificationChannel(
                NotificationChannel(channel, if (incoming) "Incoming calls" else "Active calls", if (incoming) NotificationManager.IMPORTANCE_HIGH else NotificationManager.IMPORTANCE_LOW),
            )
            // Request code 0 is used only for the MainActivity intent, so it does not clash with
            // codes 30–32.
            val open = PendingIntent.getActivity(context, 0, Intent(context, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
            return NotificationCompat.Builder(context, channel)
                .setSmallIcon(R.drawable.ic_solbenor)
                .setContentTitle(title)
                .setContentText("Tap to open Soft-Switch")
                .setContentIntent(open)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(if (incoming) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
        }

        /**
         * Posting can throw SecurityException when notifications are not permitted. The failure is
         * logged and nothing else happens.
         */
        fun connecting(context: Context) =
            try { manager(context).notify(22, notification(context, "Connecting incoming call…", false)) } catch (_: SecurityException) { Log.w("SolbeNorCalls", "Push notification permission denied") }

        fun incoming(context: Context) {
            val call = (context.applicationContext as SolbeNorApp).phone.call ?: return
            // A new UUID is made only when the call object changes. Repeated calls for the same
            // ring keep the id, so intents already posted stay valid.
            if (ringingCall != call) { ringingCall = call; ringingId = UUID.randomUUID().toString() }
            try {
                // Cancels the "connecting" placeholder so that only the ringing notification
                // remains.
                manager(context).cancel(22)
                manager(context).notify(21, incomingNotification(context, ringingId))
                // These checks only log problems; the notification has already been posted either
                // way.
                if (!NotificationManagerCompat.from(context).areNotificationsEnabled())
                    Log.w("SolbeNorCalls", "Call notifications disabled")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    manager(context).getNotificationChannel("incoming-calls").importance < NotificationManager.IMPORTANCE_HIGH
                ) Log.w("SolbeNorCalls", "Incoming call channel is below high importance")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !manager(context).canUseFullScreenIntent())
                    Log.w("SolbeNorCalls", "Full-screen call access disabled; using notification fallback")
            } catch (_: SecurityException) {
                Log.w("SolbeNorCalls", "Incoming call notification permission denied")
            }
        }

        fun dismiss(context: Context) {
            manager(context).cancel(21)
            manager(context).cancel(22)
            // While a call still exists, the ringing state is kept, so matches() can still accept
            // that call's id after the notifications are gone.
            if ((context.applicationContext as SolbeNorApp).phone.call == null) { ringingCall = null; ringingId = "" }
        }
    }
}
