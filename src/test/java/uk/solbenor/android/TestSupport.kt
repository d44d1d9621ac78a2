/*
 * Holds shared helpers for the Robolectric tests. The runner installs the KeystoreStandIn provider
 * before the application exists, and settle runs the main looper until a condition holds. Builders
 * make profile XML and key maps, and FarEnd registers a second Core as a remote SIP user. View
 * helpers find, read, click and type into widgets by their text or hint; click, signIn and
 * enterDestination end with settle, so callers see the results of posted work.
 */
package uk.solbenor.android

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.linphone.core.Call
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.RegistrationState
import org.linphone.core.Factory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import uk.solbenor.android.standin.KeystoreStandIn

/** Robolectric, with the device keystore's stand-in in place before SolbeNorApp starts. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    /**
     * The provider has to be in Security before SolbeNorApp is created, and the runner is built
     * before any test's application; install adds it only once per process.
     */
    init { KeystoreStandIn.install() }
}

val app get() = RuntimeEnvironment.getApplication() as SolbeNorApp

/** Runs the main looper, waiting for background work, until done holds (or fails after 10 s). */
fun settle(done: () -> Boolean = { true }) {
    // Each pass idles the main looper, tests done, then sleeps 20 ms so background threads can
    // post, so a condition that never holds fails after about 500 passes.
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        // done is checked after idling, so with the default it idles the looper once and returns.
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * Writes each path and text pair under a new temp folder and makes parent folders as needed:
 * "a/b.txt" to "x" gives root/a/b.txt holding x.
 */
fun dataFolder(files: Map<String, String>): File = Files.createTempDirectory("stand-in").toFile().also { root ->
    files.forEach { (path, text) -> File(root, path).apply { parentFile.mkdirs(); writeText(text) } }
}

fun profileXml(vararg sections: Pair<String, Map<String, String>>) = buildString {
    append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config xmlns=\"http://www.linphone.org/xsds/lpconfig.xsd\">\n")
    sections.forEach { (name, entries) ->
        append("<section name=\"$name\">")
        entries.forEach { (key, value) -> append("<entry name=\"$key\">$value</entry>") }
        append("</section>\n")
    }
    append("</config>\n")
}

fun account(user: String, password: String = "pw-$user") = arrayOf(
    "proxy_0" to mapOf("reg_identity" to "sip:$user@pbx.test", "reg_proxy" to "sip:pbx.test"),
    "auth_info_0" to mapOf("passwd" to password),
)

/** Another Core on the stand-in's network, registered as user@pbx.test: the far end. */
class FarEnd(user: String) {
    val core: Core = Factory.instance().createCore(null, null, app)
    var call: Call? = null
    val tones = StringBuilder()

    init {
        val factory = Factory.instance()
        val params = core.createAccountParams().apply {
            identityAddress = factory.createAddress("sip:$user@pbx.test")
            serverAddress = factory.createAddress("sip:pbx.test")
            isRegisterEnabled = true
        }
        core.addAuthInfo(factory.createAuthInfo(user, null, "pw", null, null, "pbx.test", null))
        val account = core.createAccount(params)
        core.addListener(object : CoreListenerStub() {
            // Keeps whichever call last changed state, so call follows the newest call on this
            // core.
            override fun onCallStateChanged(core: Core, call: Call, state: Call.State?, message: String) { this@FarEnd.call = call }
            // The tone arrives as a character code, so the digits build up in order: '1' then '#'
            // gives "1#".
            override fun onDtmfReceived(core: Core, call: Call, dtmf: Int) { tones.append(dtmf.toChar()) }
        })
        core.addAccount(account)
        core.defaultAccount = account
        // init returns only once the account reaches Ok, or the test fails after 10 s.
        settle { account.state == RegistrationState.Ok }
    }

    fun dial(target: String) = core.inviteAddressWithParams(core.interpretUrl(target)!!, core.createCallParams(null)!!)

    // The check reads call on each pass, so a newer call that takes over call is the one tested.
    fun await(state: Call.State) = settle { call?.state == state }
}

/**
 * Returns the view, then its descendants depth first in child order.
 */
fun descendants(root: View): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { descendants(group.getChildAt(it)) } } ?: emptyList())

fun Activity.views() = descendants(window.decorView)

/**
 * Gives the text of every TextView in the tree except editable fields, one per line.
 */
fun Activity.screenText() = views().filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

fun Activity.click(label: String) {
    // Matches the first TextView, Buttons included, whose whole text equals label; partial matches
    // don't count.
    val view = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }
    // A missing or disabled label fails here with the screen text, so performClick never runs on a
    // disabled view.
    assertTrue("no $label in\n${screenText()}", view != null && view.isEnabled)
    view!!.performClick()
    settle()
}

/**
 * Matches the hint exactly; if no field has that hint, first throws NoSuchElementException.
 */
fun Activity.type(hint: String, value: String) =
    views().filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(value)

/** Applies a profile as a download does, and waits for the registration. */
fun signIn(user: String = "200", extra: Map<String, String> = emptyMap()) {
    app.phone.applyProfile(account(user).flatMap { (section, entries) -> entries.map { "$section.${it.key}" to it.value } }.toMap() + extra)
    settle { app.phone.status == "Connected" }
}

fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

/** Types into the open destination dialog of ActiveCallControls and presses Call. */
fun enterDestination(value: String) {
    // Acts on the most recently shown AlertDialog, so the destination dialog must be the last one
    // opened.
    val dialog = latestDialog()
    descendants(dialog.window!!.decorView).filterIsInstance<EditText>().first().setText(value)
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    settle()
}
