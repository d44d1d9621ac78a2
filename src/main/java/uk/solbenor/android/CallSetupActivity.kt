/*
 * Guides the user through readiness for incoming calls across pages 0 to 3: microphone, call
 * notifications, full-screen intents and battery use. Any higher step shows a summary page. Each
 * call to showStep first skips the pages whose condition is already met and then rebuilds the
 * whole view. Both result launchers move on by exactly one step when the user returns, whatever
 * the result. The step is saved across recreation, and finishing writes a "shown" flag to the same
 * preferences file that records which permissions have been requested.
 */
package uk.solbenor.android

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.NotificationManagerCompat

/** A short, skippable call-readiness flow. It explains each permission before asking. */
class CallSetupActivity : ComponentActivity() {
    /**
     * Values 0–3 are setup pages; 4 and above show the summary.
     */
    private var step = 0

    /**
     * The grant result is ignored: the flow always moves on, and the summary later reports
     * anything still missing.
     */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestPermission()) { step++; showStep() }
    private val settings = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { step++; showStep() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The step is restored after recreation, such as on rotation, so the user does not start
        // again at page 0.
        step = savedInstanceState?.getInt(STEP) ?: 0
        showStep()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(STEP, step)
        super.onSaveInstanceState(outState)
    }

    private fun allowed(permission: String) =
        checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
    private fun details() =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
    /**
     * If no activity can handle the specific settings intent, the app details screen opens
     * instead. The fallback launch itself is not guarded.
     */
    private fun openSettings(intent: Intent) {
        try {
            settings.launch(intent)
        } catch (_: Exception) {
            settings.launch(details())
        }
    }
    /**
     * Below Android 14 full-screen intents need no grant, so this counts as allowed and page 2 is
     * skipped.
     */
    private fun fullScreenAllowed() = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
        getSystemService(NotificationManager::class.java).canUseFullScreenIntent()
    /**
     * Notifications count as allowed only if they are enabled app-wide and the incoming-calls
     * channel has high importance. If that channel does not exist yet, the result is null and
     * counts as allowed.
     */
    private fun notificationAllowed(): Boolean {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) return false
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            getSystemService(NotificationManager::class.java).getNotificationChannel("incoming-calls")
                ?.importance?.let { it >= NotificationManager.IMPORTANCE_HIGH } ?: true
    }

    // After one refusal without a rationale Android no longer shows the prompt, so go to app settings instead.
    private fun request(permission: String) {
        // The key is the permission name, and its flag records that the prompt has been shown
        // once. Before the first request the rationale check is also false, so this flag is what
        // tells a first request apart from a permanent refusal.
        val prefs = getSharedPreferences("call_setup", MODE_PRIVATE)
        // For example, on the first tap the flag is false, so the flag is set and the prompt
        // launched. If a later tap finds the flag set and no rationale, app settings open instead.
        if (prefs.getBoolean(permission, false) && !shouldShowRequestPermissionRationale(permission)) {
            openSettings(details()); return
        }
        prefs.edit().putBoolean(permission, true).apply()
        permissions.launch(permission)
    }

    /**
     * && binds tighter than ||, so each line tests a single step. For example, with the microphone
     * and notifications allowed but full-screen denied, step goes 0→1→2 and stops at 2. Step 3 is
     * never skipped automatically.
     */
    private fun showStep() {
        while (step == 0 && allowed(Manifest.permission.RECORD_AUDIO) ||
            step == 1 && notificationAllowed() ||
            step == 2 && fullScreenAllowed()
        ) step++
        val padding = (24 * resources.displayMetrics.density).toInt()
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding * 2, padding, padding)
            setBackgroundColor(Color.rgb(31, 35, 37))
        }
        // Each call replaces the whole content view, so no views from an earlier step survive.
        setContentView(ScrollView(this).apply { setBackgroundColor(Color.rgb(31, 35, 37)); addView(box) })
        fun text(value: String, size: Float) = TextView(this).apply {
            text = value; textSize = size; setTextColor(Color.WHITE); setPadding(0, 16, 0, 20)
        }
        // button adds itself to box, while text views must be added by the caller.
        fun button(label: String, action: () -> Unit) = Button(this).apply {
            text = label; isAllCaps = false; setOnClickListener { action() }
        }.also { box.addView(it) }

        box.addView(text("Set up incoming calls", 26f))
        when (step) {
            0 -> {
                box.addView(text("1 · Allow microphone access", 20f))
                box.addView(text(
                    "Soft-Switch needs your microphone so people can hear you during calls. " +
                        "Tap Enable microphone, then Allow in Android’s prompt.",
                    17f,
                ))
                button("Enable microphone") { request(Manifest.permission.RECORD_AUDIO) }
            }
            1 -> {
                box.addView(text("2 · Allow call notifications", 20f))
                box.addView(text(
                    "Notifications let you see and answer incoming calls when Soft-Switch is in " +
                        "the background. Allow notifications and keep the Incoming calls category enabled with pop-ups.",
                    17f,
                ))
                button("Enable notifications") {
                    // On Android 13 and later the runtime permission is asked for first. Once it
                    // is granted but the channel is still low or blocked, the same button opens
                    // the app's notification settings instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        !allowed(Manifest.permission.POST_NOTIFICATIONS)
                    ) request(Manifest.permission.POST_NOTIFICATIONS)
                    else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        openSettings(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName))
                    } else openSettings(details())
                }
            }
            2 -> {
                box.addView(text("3 · Show calls on the lock screen", 20f))
                box.addView(text(
                    "On the next Android settings screen, allow full-screen notifications for " +
                        "Soft-Switch. This lets the incoming call screen appear while your phone is locked. " +
                        "Return here afterwards.",
                    17f,
                ))
                button("Allow full-screen calls") {
                    // Below Android 14 this button does nothing, but page 2 is never shown there
                    // because fullScreenAllowed is true.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        openSettings(Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                            Uri.parse("package:$packageName")))
                }
            }
            3 -> {
                box.addView(text("4 · Review background battery use", 20f))
                // The battery state only picks the text; it never makes the flow skip this page.
                val ignoringBattery = getSystemService(PowerManager::class.java)
                    .isIgnoringBatteryOptimizations(packageName)
                box.addView(text(
                    if (ignoringBattery)
                        "Android battery optimisation is already disabled for Soft-Switch. Some phones also have separate sleeping-app settings."
                    else
                        "Open Soft-Switch’s phone settings, tap Battery, and choose Unrestricted or Allow background usage if your phone offers it. On Samsung, also keep Soft-Switch out of Sleeping and Deep sleeping apps. Return here afterwards.",
                    17f,
                ))
                box.addView(text(
                    "Menu names vary by phone. This may use more battery; it does not guarantee call delivery on its own.",
                    15f,
                ))
                // Returning from settings advances the flow through the settings launcher, whether
                // or not anything was changed.
                button("Open phone settings") { openSettings(details()) }
            }
            else -> {
                box.addView(text("Your call settings", 20f))
                box.addView(text(
                    "Microphone: ${if (allowed(Manifest.permission.RECORD_AUDIO)) "allowed" else "needs attention"}\n" +
                        "Notifications: ${if (notificationAllowed()) "allowed" else "needs attention"}\n" +
                        "Full-screen calls: ${if (fullScreenAllowed()) "allowed" else "needs attention"}",
                    17f,
                ))
                box.addView(text(
                    "Camera access is requested when you scan a QR code. Bluetooth access is requested when you choose a headset. " +
                        "After account setup, make a test call with the app on Home and the phone locked.",
                    16f,
                ))
                box.addView(text(
                    "You can revisit this guide in Settings → Incoming call setup. " +
                        "Force stopping the app prevents recovery until you open it again.",
                    15f,
                ))
                // Resetting to 0 runs the skip loop again, so only pages that still need attention
                // are shown.
                button("Review permissions again") { step = 0; showStep() }
                button("Continue to Soft-Switch") { finishSetup() }
            }
        }
        // Only pages 0–3 get a skip button; the summary has its own Continue button.
        if (step < 4) button("Not now · continue") { step++; showStep() }
    }

    /**
     * The "shown" flag is written before the activity closes; no result is returned to the caller.
     */
    private fun finishSetup() {
        getSharedPreferences("call_setup", MODE_PRIVATE).edit()
            .putBoolean("shown", true).apply()
        finish()
    }

    companion object { private const val STEP = "step" }
}
