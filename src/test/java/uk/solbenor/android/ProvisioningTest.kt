/*
 * Runs provisioning end to end against a StandInServer built over a data folder of these files.
 * One test goes through the settings screen, then checks that a fresh PhoneEngine restores and
 * registers the stored profile and that removing the account clears storage. The other test checks
 * the messages for a refused download and for a profile that lacks its password.
 */
package uk.solbenor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import uk.solbenor.android.standin.StandInServer

@RunWith(AppRunner::class)
class ProvisioningTest {
    /**
     * prov holds a credentials file next to a full account profile, while open/missing.xml lacks
     * auth_info_0.passwd. A wrong password for the prov profile is expected to get HTTP 401.
     */
    private val files = mapOf(
        "prov/.credentials" to "alice:s3cret",
        "prov/200.xml" to profileXml(*account("200")),
        "open/missing.xml" to profileXml("proxy_0" to mapOf("reg_identity" to "sip:200@pbx.test", "reg_proxy" to "sip:pbx.test")),
    )

    @Test
    fun settingsProvisionsAnAccountThatRegistersIsRestoredAndRemoved() {
        StandInServer(dataFolder(files)).use { server ->
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen.click("Settings")
            screen.type("Provisioning URL (https://…)", server.url("prov/200.xml"))
            screen.type("User (optional)", "alice")
            screen.type("Password (optional)", "s3cret")
            screen.click("Download")
            settle { app.phone.status == "Connected" }
            assertTrue(screen.screenText(), "Connected" in screen.screenText() && "sip:200@pbx.test" in screen.screenText())

            // A second engine on the same app loads the saved profile, which shows it was
            // persisted, and it registers by itself.
            val restored = PhoneEngine(app)
            assertEquals(app.phone.profile, restored.profile)
            settle { restored.status == "Connected" }

            screen.click("Remove account")
            assertEquals("No account configured", app.phone.status)
            // A new engine finds no stored profile after removal.
            assertEquals(emptyMap<String, String>(), PhoneEngine(app).profile)
        }
    }

    @Test
    fun refusedDownloadAndMissingFieldAreExplained() {
        StandInServer(dataFolder(files)).use { server ->
            val results = mutableListOf<String?>()
            app.phone.provision(server.url("prov/200.xml"), "alice", "wrong") { results += it }
            // Each provision call is awaited before the next one starts, so results holds the two
            // messages in order.
            settle { results.size == 1 }
            app.phone.provision(server.url("open/missing.xml")) { results += it }
            settle { results.size == 2 }
            assertEquals(
                listOf(
                    "Download failed: HTTP 401. The server refused access; check whether HTTP authentication is required.",
                    "Profile failed: missing required field auth_info_0.passwd.",
                ),
                results,
            )
            // Neither failure leaves an account behind.
            assertEquals("No account configured", app.phone.status)
        }
    }
}
