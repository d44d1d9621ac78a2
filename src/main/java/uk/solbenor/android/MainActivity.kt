/*
 * The main screen. It builds its views in code and rebuilds them whole on every phone-observer
 * change: a header with the account, status and notice, then one section at a time (Calls, Chats,
 * Contacts, Voicemail, Settings). Failures from engine calls are shown as a toast.
 */
package uk.solbenor.android

import android.Manifest
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.widget.doAfterTextChanged
import java.io.File
import org.linphone.core.ChatRoom

class MainActivity : ComponentActivity() {
    private val phone get() = (application as SolbeNorApp).phone
    private val activeControls by lazy { ActiveCallControls(this, phone, ::routesWithPermission, ::draw) }
    private val observer: () -> Unit = { runOnUiThread(::draw) }
    private val bluetooth = registerForActivityResult(ActivityResultContracts.RequestPermission()) {
        CallAudioRoutes.show(this, phone) { draw() }
    }
    private var section = "Calls"
    private var number = ""
    private var chatTarget = ""
    private var chatText = ""
    private var room: ChatRoom? = null
    private var provisioningUrl = ""
    private var provisioningUser = ""
    private var provisioningPassword = ""
    private var provisioningResult = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (intent.getBooleanExtra("open_chat", false)) section = "Chats"
        if (!getSharedPreferences("call_setup", MODE_PRIVATE).getBoolean("shown", false)) {
            startActivity(Intent(this, CallSetupActivity::class.java))
        }
    }

    override fun onStart() {
        super.onStart()
        phone.observers.add(observer)
        checkForUpdates(false)
        draw()
    }

    override fun onStop() {
        phone.observers.remove(observer)
        super.onStop()
    }

    private fun perform(action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            Toast.makeText(this, error.message ?: "Action failed", Toast.LENGTH_LONG).show()
        }
        draw()
    }

    private fun routesWithPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            bluetooth.launch(Manifest.permission.BLUETOOTH_CONNECT); return
        }
        CallAudioRoutes.show(this, phone) { draw() }
    }

    private fun call(destination: String) = perform {
        phone.dial(destination)
        ContextCompat.startForegroundService(this, Intent(this, CallService::class.java))
        section = "Calls"
    }

    private fun draw() {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 24, 24, 24)
            setBackgroundColor(Color.rgb(31, 35, 37))
        }
        phone.ownPhoto?.let { box.addView(profilePhotoView(this, it, "Your profile photo")) }
        box.text(phone.accountLabel, 20f)
        box.text(phone.status, 16f, Color.LTGRAY)
        if (phone.notice.isNotBlank()) box.text(phone.notice, 15f, Color.rgb(255, 204, 102)).setOnClickListener {
            phone.clearNotice(); draw()
        }
        if (phone.dndAvailable) box.button(if (phone.dndRequested == true) "DND on · turn off" else "DND off · turn on") {
            phone.requestDnd(phone.dndRequested != true)
        }
        val tabs = LinearLayout(this)
        listOf("Calls", "Chats", "Contacts", "Voicemail", "Settings").forEach { name ->
            tabs.addView(Button(this).apply {
                text = name; isAllCaps = false; textSize = 11f; minWidth = 0; minimumWidth = 0; setPadding(2, 0, 2, 0)
                setTextColor(if (name == section) Color.WHITE else Color.LTGRAY)
                setOnClickListener { section = name; draw() }
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        box.addView(tabs)
        when (section) {
            "Calls" -> calls(box)
            "Chats" -> chats(box)
            "Contacts" -> contacts(box)
            "Voicemail" -> voicemail(box)
            else -> settings(box)
        }
        setContentView(ScrollView(this).apply { isFillViewport = true; setBackgroundColor(Color.rgb(31, 35, 37)); addView(box) })
    }

    private fun calls(box: LinearLayout) {
        if (phone.call == null) {
            box.field("Number, extension or SIP address", number, InputType.TYPE_CLASS_PHONE) { number = it }
            box.button("Call") { call(number) }
            return
        }
        val caller = IncomingCaller.from(phone.call)
        phone.photoFor(caller.number)?.let { box.addView(profilePhotoView(this, it, "Caller profile photo")) }
        box.text(caller.number, 22f)
        if (caller.name.isNotBlank()) box.text(caller.name, 18f)
        box.text(phone.call?.state?.name.orEmpty(), 14f, Color.LTGRAY)
        box.addView(activeControls.view(), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
    }

    private fun chats(box: LinearLayout) {
        val open = room
        if (open != null && open in phone.chats) {
            box.button("Back to conversations") { room = null }
            box.text(open.peerAddress.asStringUriOnly(), 18f)
            open.getHistory(0).forEach {
                box.text("${if (it.isOutgoing) "You" else "Them"}: ${it.utf8Text}" +
                    if (it.isOutgoing) " · ${it.state.name}" else "", 15f)
            }
            box.field("Message", chatText, InputType.TYPE_CLASS_TEXT) { chatText = it }
            box.button("Send") { phone.sendChat(open, chatText); chatText = "" }
            return
        }
        box.field("Extension or SIP address", chatTarget, InputType.TYPE_CLASS_TEXT) { chatTarget = it }
        box.button("Open") { room = phone.chatWith(chatTarget) }
        phone.chats.forEach { chat ->
            val last = chat.getHistory(1).lastOrNull()?.utf8Text.orEmpty()
            box.button("${chat.peerAddress.asStringUriOnly()}\n$last") { room = chat }
        }
    }

    private fun contacts(box: LinearLayout) {
        listOf(phone.directoryStatus, phone.portal.status, phone.portal.photoStatus)
            .filter(String::isNotBlank).forEach { box.text(it, 14f, Color.LTGRAY) }
        if (phone.team.isNotEmpty()) box.text("Team", 18f)
        phone.team.forEach { person ->
            phone.photoFor(person.extension)?.let { box.addView(profilePhotoView(this, it, "${person.name} profile photo", 40)) }
            box.button("${person.name} · ${person.extension} · ${person.status}") { call(person.extension) }
        }
        if (phone.contacts.isNotEmpty()) box.text("Contacts", 18f)
        phone.contacts.forEach { person ->
            box.text(person.name, 16f)
            person.numbers.forEach { value -> box.button(value) { call(value) } }
        }
    }

    private fun voicemail(box: LinearLayout) {
        val voicemail = phone.voicemail
        box.text(if (voicemail.waiting) "New voicemail waiting" else "No new voicemail", 16f)
        if (voicemail.mailbox.isNotBlank()) box.text("Mailbox ${voicemail.mailbox}", 14f, Color.LTGRAY)
        if (voicemail.status.isNotBlank()) box.text(voicemail.status, 14f, Color.LTGRAY)
        box.button("Refresh") { voicemail.refresh() }
        voicemail.messages.forEach { message ->
            box.text("${message.caller} · ${message.time} · ${message.duration} s${if (message.read) "" else " · new"}", 15f)
            if (voicemail.playingId == message.id) box.button("Stop") { voicemail.stop(); draw() }
            else box.button("Play") { voicemail.play(message) }
        }
    }

    private fun settings(box: LinearLayout) {
        box.text("Account", 18f)
        box.field("Provisioning URL (https://…)", provisioningUrl, InputType.TYPE_TEXT_VARIATION_URI) { provisioningUrl = it }
        box.field("User (optional)", provisioningUser, InputType.TYPE_CLASS_TEXT) { provisioningUser = it }
        box.field("Password (optional)", provisioningPassword,
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD) { provisioningPassword = it }
        box.button(if (phone.busy) "Downloading…" else "Download", !phone.busy) {
            provisioningResult = ""
            phone.provision(provisioningUrl, provisioningUser, provisioningPassword) {
                provisioningResult = it ?: "Account downloaded"
                draw()
            }
        }
        if (provisioningResult.isNotBlank()) box.text(provisioningResult, 14f, Color.LTGRAY)
        box.button("Remove account") { phone.disconnect() }
        box.button("Incoming call setup") { startActivity(Intent(this, CallSetupActivity::class.java)) }
        box.text("App updates", 18f)
        box.text(AppUpdates.status, 14f, Color.LTGRAY)
        box.button("Check now", !AppUpdates.running) { checkForUpdates(true) }
        AppUpdates.available?.let { release ->
            box.button("Download and install ${release.version}", !AppUpdates.running) { downloadUpdate(release) }
        }
    }

    private fun checkForUpdates(manual: Boolean) {
        if (!AppUpdates.beginCheck(manual)) return
        AppUpdates.executor.execute {
            try {
                AppUpdates.check()
            } catch (error: Exception) {
                AppUpdates.status = error.message ?: "The update check failed."
            } finally {
                AppUpdates.running = false
            }
            runOnUiThread(::draw)
        }
    }

    private fun downloadUpdate(release: AppRelease) {
        AppUpdates.running = true
        AppUpdates.status = "Downloading version ${release.version}…"
        AppUpdates.executor.execute {
            val file = try {
                AppUpdates.download(this, release)
            } catch (error: Exception) {
                AppUpdates.status = error.message ?: "The update download failed."
                null
            } finally {
                AppUpdates.running = false
            }
            runOnUiThread { file?.let(::install); draw() }
        }
    }

    /** Hands the verified APK to Android's package installer. */
    private fun install(file: File) = perform {
        val installer = packageManager.packageInstaller
        val id = installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(id).use { session ->
            file.inputStream().use { input ->
                session.openWrite("update.apk", 0, file.length()).use { output ->
                    input.copyTo(output)
                    session.fsync(output)
                }
            }
            val result = PendingIntent.getActivity(this, 40, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(result.intentSender)
        }
        AppUpdates.status = "Installing version ${AppUpdates.available?.version.orEmpty()}…"
    }

    private fun LinearLayout.text(value: String, size: Float, color: Int = Color.WHITE) =
        TextView(this@MainActivity).apply {
            text = value; textSize = size; setTextColor(color); setPadding(0, 8, 0, 8)
        }.also { addView(it) }

    private fun LinearLayout.button(label: String, enabled: Boolean = true, action: () -> Unit) =
        addView(Button(this@MainActivity).apply {
            text = label; isAllCaps = false; isEnabled = enabled
            setOnClickListener { perform(action) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))

    private fun LinearLayout.field(hint: String, value: String, type: Int, changed: (String) -> Unit) =
        addView(EditText(this@MainActivity).apply {
            this.hint = hint; inputType = type; setText(value); isSaveEnabled = false
            setTextColor(Color.WHITE); setHintTextColor(Color.GRAY)
            doAfterTextChanged { changed(it?.toString().orEmpty()) }
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
}
