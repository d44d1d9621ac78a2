/*
 * Starts Firebase messaging from string resources and forwards the device token to the phone
 * object on the main thread.
 */
package uk.solbenor.android

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging

object PushSetup {
    /**
     * A blank push app id turns off all push handling, including in PushMessaging.
     */
    fun configured(context: Context): Boolean = context.getString(R.string.push_app_id).isNotBlank()

    fun start(app: SolbeNorApp) {
        if (!configured(app)) return
        val options = FirebaseOptions.Builder()
            .setApplicationId(app.getString(R.string.push_app_id))
            .setApiKey(app.getString(R.string.push_api_key))
            .setGcmSenderId(app.getString(R.string.push_sender_id))
            .setProjectId(app.getString(R.string.push_project_id))
            .build()
        // Initialises Firebase only if no app exists yet, which avoids a second initialisation.
        if (FirebaseApp.getApps(app).isEmpty()) FirebaseApp.initializeApp(app, options)
        FirebaseMessaging.getInstance().isAutoInitEnabled = true
        // The token arrives asynchronously. It is posted to the main thread, matching how
        // onNewToken delivers later tokens.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
            Handler(Looper.getMainLooper()).post { app.phone.updatePushToken(token) }
        }
    }
}
