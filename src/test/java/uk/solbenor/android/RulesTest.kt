/*
 * Covers rules that need no call: parsing and limiting directory XML, following dialog presence by
 * document version, labelling incoming callers, checking push envelopes and contact parameters,
 * and deciding when an hourly refresh may run. Several tests feed one object a sequence of inputs
 * and check every output. In those tests the order of the inputs is part of what is tested.
 */
package uk.solbenor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AppRunner::class)
class RulesTest {
    private fun entry(name: String, vararg numbers: String) =
        "<DirectoryEntry><Name>$name</Name>${numbers.joinToString("") { "<Telephone>$it</Telephone>" }}</DirectoryEntry>"

    @Test
    fun directoryXmlOrdersSkipsAndLimits() {
        // An HTTP status line before the XML must be skipped. Bob's duplicate 2 is dropped, the
        // blank-named entry and the entry with no number are left out, and the rest come sorted by
        // name.
        val xml = "HTTP/1.1 200 OK\n<?xml version=\"1.0\"?><Directory>" + entry("bob", "2", "2", "3") + entry("Alice", "1") +
            entry(" ", "9") + entry("No number") + "</Directory>"
        assertEquals(listOf(DirectoryPerson("Alice", listOf("1")), DirectoryPerson("bob", listOf("2", "3"))), XmlWire.directory(xml))
        // 2,001 entries is one past the limit and fails the whole parse.
        assertEquals("Directory exceeds 2,000 entries",
            failure { XmlWire.directory("<Directory>" + entry("x", "1").repeat(2_001) + "</Directory>") })
    }

    @Test
    fun dialogPresenceFollowsFullAndPartialVersions() {
        val presence = DialogPresence()
        fun doc(version: Int, state: String, vararg dialogs: Pair<String, String>) =
            "<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"$version\" state=\"$state\">" +
                dialogs.joinToString("") { "<dialog id=\"${it.first}\"><state>${it.second}</state></dialog>" } + "</dialog-info>"
        // Traced in order: a partial at version 0, before any full document, gives Unknown; full
        // v1 early gives Ringing; v2 confirmed gives On a call; a repeated v2 is ignored; v3
        // terminated gives Available; v5 skips v4 and gives Unknown; v6 stays Unknown after the
        // gap; a full v7 whose dialog has an empty id still gives Unknown; a full v8 with no
        // dialogs gives Available.
        assertEquals(listOf("Unknown", "Ringing", "On a call", "On a call", "Available", "Unknown", "Unknown", "Unknown", "Available"), listOf(
            doc(0, "partial", "a" to "confirmed"),
            doc(1, "full", "a" to "early"),
            doc(2, "partial", "a" to "confirmed"),
            doc(2, "partial", "a" to "terminated"),
            doc(3, "partial", "a" to "terminated"),
            doc(5, "partial", "b" to "early"),
            doc(6, "partial", "b" to "early"),
            doc(7, "full", "" to "confirmed"),
            doc(8, "full"),
        ).map(presence::update))
    }

    @Test
    fun incomingCallerLabels() {
        signIn("200")
        // Parses each text into a core address the same way, so only the display name and user
        // part differ between the checks.
        fun caller(address: String) = IncomingCaller.from(app.phone.core.inviteAddressWithParams(
            app.phone.core.interpretUrl(address)!!, app.phone.core.createCallParams(null)!!))
        // A display name that differs from the number is shown with it, and one equal to the
        // number collapses to the number alone.
        assertEquals("Bob · 201", caller("\"Bob\" <sip:201@pbx.test>").notificationLabel)
        assertEquals(IncomingCaller("201"), caller("\"201\" <sip:201@pbx.test>"))
        // An anonymous user or an anonymous host hides the number, whatever the display name says.
        assertEquals(IncomingCaller("Number withheld"), caller("\"Alice\" <sip:anonymous@pbx.test>"))
        assertEquals(IncomingCaller("Number withheld"), caller("sip:bob@anonymous.invalid"))
        // A display name that looks like a SIP URI, with an IP address as user, gives Unknown
        // caller. A control character is stripped from a display name.
        assertEquals(IncomingCaller("Unknown caller"), caller("\"sip:x@y\" <sip:10.0.0.1@pbx.test>"))
        assertEquals(IncomingCaller("Front Desk"), caller("\"Front\u0007 Desk\" <sip:pbx.test@pbx.test>"))
        assertEquals(IncomingCaller("Unknown caller"), IncomingCaller.from(null))
    }

    @Test
    fun pushEnvelopeRules() {
        val key = PushEnvelope.accountKey("Bob", "PBX.test")
        // The domain is compared without regard to case, but the user is not.
        assertEquals(PushEnvelope.accountKey("Bob", "pbx.test"), key)
        assertNotEquals(PushEnvelope.accountKey("bob", "pbx.test"), key)
        val push = mapOf("type" to "incoming_call", "account_key" to key, "wake_id" to "a".repeat(32), "sent_at" to "1000")
        // With sent_at 1000 a push is accepted from 995 to 1030, that is, up to 5 seconds early
        // and up to 30 seconds late.
        assertTrue(PushEnvelope.valid(push, key, 1030))
        assertTrue(PushEnvelope.valid(push, key, 995))
        assertFalse(PushEnvelope.valid(push, key, 1031))
        assertFalse(PushEnvelope.valid(push, key, 994))
        // The type must be incoming_call, an upper-case wake id is refused, and an empty expected
        // key matches nothing.
        assertFalse(PushEnvelope.valid(push + ("type" to "message"), key, 1000))
        assertFalse(PushEnvelope.valid(push + ("wake_id" to "A".repeat(32)), key, 1000))
        assertFalse(PushEnvelope.valid(push, "", 1000))
        assertEquals("pn-provider=fcm;pn-param=42;pn-prid=${"t".repeat(20)};ss-account=$key", PushEnvelope.contact("t".repeat(20), "42", key))
        // A token with a semicolon, a sender containing a letter, and an account key of the wrong
        // form each make contact throw.
        listOf(Triple("t".repeat(19) + ";", "42", key), Triple("t".repeat(20), "4a", key), Triple("t".repeat(20), "42", "x"))
            .forEach { (token, sender, account) -> assertTrue(runCatching { PushEnvelope.contact(token, sender, account) }.isFailure) }
    }

    @Test
    fun hourlyRefreshClaims() {
        var stored = 0L
        // The claim is kept through the two lambdas, so stored shows what was written.
        val refresh = HourlyRefresh({ stored }, { stored = it })
        assertFalse(refresh.claim(5, configured = false, blocked = false))
        assertFalse(refresh.claim(5, configured = true, blocked = true))
        assertTrue(refresh.claim(5, configured = true, blocked = false))
        // One second short of INTERVAL after the claim at 5 is refused, and exactly INTERVAL is
        // granted.
        assertFalse(refresh.claim(5 + HourlyRefresh.INTERVAL - 1, configured = true, blocked = false))
        assertTrue(refresh.claim(5 + HourlyRefresh.INTERVAL, configured = true, blocked = false))
        // A time earlier than the stored claim is granted.
        assertTrue(refresh.claim(1, configured = true, blocked = false))
        refresh.defer()
        // defer resets the stored claim to 0.
        assertEquals(0L, stored)
    }
}
