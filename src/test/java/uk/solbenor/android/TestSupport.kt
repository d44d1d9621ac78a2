package uk.solbenor.android

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertTrue
import org.linphone.core.Core
import org.linphone.core.Factory
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.solbenor.android.standin.KeystoreStandIn

/** Robolectric, with the device keystore's stand-in in place before SolbeNorApp starts. */
class AppRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    init { KeystoreStandIn.install() }
}

val app get() = RuntimeEnvironment.getApplication() as SolbeNorApp

/** Runs the main looper, waiting for background work, until done holds (or fails after 10 s). */
fun settle(done: () -> Boolean = { true }) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        assertTrue("timed out", System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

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
fun farEnd(user: String): Core {
    val factory = Factory.instance()
    val core = factory.createCore(null, null, app)
    val identity = factory.createAddress("sip:$user@pbx.test")!!
    val params = core.createAccountParams().apply {
        identityAddress = identity
        serverAddress = factory.createAddress("sip:pbx.test")
        isRegisterEnabled = true
    }
    core.addAuthInfo(factory.createAuthInfo(user, null, "pw", null, null, "pbx.test", null))
    val account = core.createAccount(params)
    core.addAccount(account)
    core.defaultAccount = account
    settle { account.state == org.linphone.core.RegistrationState.Ok }
    return core
}

fun Activity.views(root: View = window.decorView): List<View> =
    listOf(root) + ((root as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { views(group.getChildAt(it)) } } ?: emptyList())

fun Activity.screenText() = views().filterIsInstance<TextView>().filter { it !is EditText }.joinToString("\n") { it.text }

fun Activity.click(label: String) {
    val view = views().filterIsInstance<TextView>().firstOrNull { it.text.toString() == label }
    assertTrue("no $label in\n${screenText()}", view != null && view.isEnabled)
    view!!.performClick()
    settle()
}

fun Activity.type(hint: String, value: String) =
    views().filterIsInstance<EditText>().first { it.hint.toString() == hint }.setText(value)
