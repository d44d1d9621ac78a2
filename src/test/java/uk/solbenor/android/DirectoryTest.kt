package uk.solbenor.android

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import uk.solbenor.android.standin.StandInServer

@RunWith(AppRunner::class)
class DirectoryTest {
    private fun directory(vararg entries: Pair<String, String>) = "<?xml version=\"1.0\"?><YealinkIPPhoneDirectory>" +
        entries.joinToString("") { "<DirectoryEntry><Name>${it.first}</Name><Telephone>${it.second}</Telephone></DirectoryEntry>" } +
        "</YealinkIPPhoneDirectory>"

    @Test
    fun contactsAndTeamWithLivePresenceErrorsAndTapToDial() {
        val data = dataFolder(mapOf("dir/phonebook.xml" to directory("Carol" to "202"), "dir/team.xml" to directory("Bob" to "201")))
        StandInServer(data).use { server ->
            val bob = FarEnd("201-acme")
            val carol = FarEnd("202")
            signIn("200", mapOf(
                "app.remote_phonebook_url" to server.url("dir/phonebook.xml"),
                "solbenor_blf.enabled" to "1",
                "solbenor_blf.directory_url" to server.url("dir/team.xml"),
                "solbenor_blf.tenant_code" to "acme",
            ))
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen.click("Contacts")
            settle { "Bob · 201 · Available" in screen.screenText() }
            assertTrue(screen.screenText(), "Directory updated" in screen.screenText() && "Carol" in screen.screenText())

            bob.dial("200")
            settle { "Bob · 201 · Ringing" in screen.screenText() }
            app.phone.answer()
            settle { "Bob · 201 · On a call" in screen.screenText() }
            app.phone.hangup()
            settle { "Bob · 201 · Available" in screen.screenText() }

            File(data, "dir/phonebook.xml").delete()
            app.phone.refreshDirectories()
            settle { "Contacts: Download failed: HTTP 404" in screen.screenText() }
            screen.click("202")
            carol.await(Call.State.IncomingReceived)
            assertEquals("sip:200@pbx.test", carol.call!!.remoteAddress.asStringUriOnly())
        }
    }
}
