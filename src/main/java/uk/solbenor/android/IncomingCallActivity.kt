/*
 * Shows a call screen over the lock screen for a ringing or ongoing call. The screen binds to the
 * call named by the intent's call_id. It rebuilds its whole layout on phone-observer events and
 * new intents, and it finishes once that call is no longer valid. Answering may first ask for
 * microphone permission. After answering, Answer and Decline give way to ActiveCallControls.
 */
package uk.solbenor.android

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat

import org.linphone.core.Call

class IncomingCallActivity : ComponentActivity() {
    private val phone get() = (application as SolbeNorApp).phone
    private val activeControls by lazy { ActiveCallControls(this, phone, ::routesWithPermission, ::drawCall) }
    /**
     * Redraws are posted to the UI thread because views may only be touched there. The same lambda
     * instance is added in onStart and removed in onStop.
     */
    private val observer: () -> Unit = { runOnUiThread(::drawCall) }
    /**
     * A granted permission retries the answer. A refusal leaves the call ringing.
     */
    private val microphone = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted -> if (granted) answer() }
    /**
     * Audio routes open after the Bluetooth prompt whatever the user chose, as long as the call is
     * still valid.
     */
    private val bluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (valid()) CallAudioRoutes.show(this, phone) { drawCall() }
    }
    /**
     * Keeps the bound call after CallService stops matching this intent's call_id, so the screen
     * still tracks it.
     */
    private var boundCall: Call? = null
    private fun routesWithPermission() {
        // On API 31 and later, BLUETOOTH_CONNECT is requested before the routes are shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            bluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT); return
        }
        CallAudioRoutes.show(this, phone) { drawCall() }
    }
    private fun valid(): Boolean {
        if (CallService.matches(this, intent.getStringExtra("call_id"))) boundCall = phone.call
        val call = boundCall
        // The bound call stays valid while it is live or while it is the consultation source.
        return call != null && (call in phone.liveCalls || call == phone.consultationSource)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // API 27 added these activity methods. Older versions use the deprecated window flags
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) { setShowWhenLocked(true); setTurnScreenOn(true) }
        else @Suppress("DEPRECATION") window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
        drawCall()
    }
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes valid() and the ANSWER check read the newest call_id and
        // action.
        setIntent(intent)
        drawCall()
    }
    override fun onStart() { super.onStart(); phone.observers.add(observer) }
    override fun onStop() { phone.observers.remove(observer); super.onStop() }
    override fun onResume() {
        super.onResume()
        drawCall()
        // Setting the action to VIEW makes the ANSWER request run once, not again on every resume.
        if (intent.action == "ANSWER") { intent.action = "VIEW"; answer() }
    }
    private fun answer() {
        if (!valid()) return
        val call = phone.call ?: return
        // Only a ringing call can be answered, so a repeated tap after answering does nothing.
        if (call.state != Call.State.IncomingReceived) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
            PackageManager.PERMISSION_GRANTED) { microphone.launch(Manifest.permission.RECORD_AUDIO); return }
        ContextCompat.startForegroundService(this, Intent(this, CallService::class.java))
        // If answering fails, a toast is shown and the screen is still redrawn to match the call's
        // actual state.
        try { phone.answer(); CallService.dismiss(this) } catch (_: Exception) {
            Toast.makeText(this, "Unable to answer call", Toast.LENGTH_LONG).show()
        }
        drawCall()
    }
    private fun drawCall() {
        // Every redraw first checks validity, which is how the screen closes itself once its call
        // ends.
        if (!valid()) { finish(); return }
        val active = phone.call
        val incoming = active?.state == Call.State.IncomingReceived
        val caller = IncomingCaller.from(phone.call)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER; setPadding(24, 48, 24, 48)
            setBackgroundColor(Color.rgb(31, 35, 37))
            phone.photoFor(caller.number)?.let { addView(profilePhotoView(this@IncomingCallActivity, it, "Caller profile photo", 80)) }
            addView(TextView(this@IncomingCallActivity).apply {
                text = caller.number; textSize = 26f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            })
            if (caller.name.isNotBlank()) addView(TextView(this@IncomingCallActivity).apply {
                text = caller.name; textSize = 20f; setTextColor(Color.WHITE); gravity = Gravity.CENTER
            })
            addView(TextView(this@IncomingCallActivity).apply {
                text = if (incoming) "Incoming call" else "Call in progress"; textSize = 16f; setTextColor(Color.LTGRAY)
                gravity = Gravity.CENTER; setPadding(0, 12, 0, 24)
            })
            if (incoming) addView(Button(this@IncomingCallActivity).apply {
                text = "Answer"; isAllCaps = false; textSize = 20f; setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(Color.rgb(33, 110, 58))
                minHeight = (resources.displayMetrics.density * 56).toInt(); setOnClickListener { answer() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            // Once the call is no longer ringing, the shared ActiveCallControls view replaces the
            // Answer and Decline buttons.
            if (!incoming) addView(activeControls.view(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            if (incoming) addView(Button(this@IncomingCallActivity).apply {
                text = if (incoming) "Decline" else "Hang up"; isAllCaps = false; textSize = 20f
                setTextColor(Color.WHITE)
                backgroundTintList = ColorStateList.valueOf(Color.rgb(160, 40, 40))
                minHeight = (resources.displayMetrics.density * 56).toInt()
                // The hang-up is skipped if the call is no longer valid, but the screen closes
                // either way.
                setOnClickListener { if (valid()) phone.hangup(); finish() }
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; addView(layout) })
    }
}
