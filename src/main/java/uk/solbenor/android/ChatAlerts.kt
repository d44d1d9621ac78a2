/*
 * Posts a chat-message notification that opens MainActivity with the open_chat extra when tapped.
 * The channel is created before every post on Android O and later. Each post reuses one fixed
 * notification id, so a new message replaces the previous alert instead of adding another one.
 */
package uk.solbenor.android

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

object ChatAlerts {
    fun show(context: Context, sender: String) {
        val manager = context.getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(NotificationChannel("chat", "Chat messages", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val open = PendingIntent.getActivity(context, 31, Intent(context, MainActivity::class.java).putExtra("open_chat", true), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(context, "chat").setSmallIcon(R.drawable.nav_calls).setContentTitle("New message from ${sender.take(100)}").setContentText("Open Soft-Switch to read your message").setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setContentIntent(open).setAutoCancel(true).build()
        // Any exception from notify is discarded, so a failed post never reaches the caller.
        runCatching { manager.notify(310, notification) }
    }
}
