/*
 * Receives FCM token updates and data messages and hands them to the phone object on the main
 * thread. An accepted incoming-call push shows the connecting call UI and holds a wake lock. It
 * then asks the SIP SDK to recover registration and cleans up after 30 seconds if no call arrived.
 * The service thread blocks until the main-thread work finishes or 10 seconds pass.
 */
package uk.solbenor.android

import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class PushMessaging : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        if (!PushSetup.configured(this)) return
        Handler(Looper.getMainLooper()).post {
            (application as SolbeNorApp).phone.updatePushToken(token)
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.i("SolbeNorPush", "FCM message received")
        if (!PushSetup.configured(this)) return
        val handler = Handler(Looper.getMainLooper())
        // Copies the payload before posting so the main-thread block works on its own map.
        val data = message.data.toMap()
        val posted = CountDownLatch(1)
        handler.post {
            try {
                val phone = (application as SolbeNorApp).phone
                if (!phone.acceptPush(data)) {
                    Log.i("SolbeNorPush", "Push ignored by account, freshness, duplicate or active-call checks")
                    return@post
                }
                Log.i("SolbeNorPush", "Incoming-call push accepted; starting SDK push recovery")
                CallService.connecting(this)
                val lock = getSystemService(PowerManager::class.java)
                    .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "SolbeNor:IncomingPush")
                // The 35-second timeout outlasts the 30-second cleanup, so the lock is normally
                // still held when the cleanup releases it.
                lock.acquire(35_000)
                PushRegistration.recover(phone.core)
                handler.postDelayed({
                    // The call UI shown for the push is dismissed only if no call object appeared
                    // in the meantime.
                    if (phone.call == null) CallService.dismiss(this)
                    if (lock.isHeld) lock.release()
                }, 30_000)
            } finally {
                // Counting down in finally releases the waiting service thread on early return or
                // exception, so it does not sit out the full 10 seconds.
                posted.countDown()
            }
        }
        // Keep the service alive until the main thread has handled the push.
        posted.await(10, TimeUnit.SECONDS)
    }
}
