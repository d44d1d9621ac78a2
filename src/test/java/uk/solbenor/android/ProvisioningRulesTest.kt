/*
 * Checks the provisioning rules as plain inputs and outputs: which keys a profile XML keeps, which
 * links and origins are accepted, when credentials are sent, which texts report failures, and how
 * applying a profile sets up the SIP core. Most checks compare exact message texts, so rewording a
 * diagnostic breaks them. The last test gives a PhoneEngine a store whose save always throws. It
 * shows that a failed apply leaves the previous account and profile in place.
 */
package uk.solbenor.android

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.xml.sax.SAXException

/**
 * Runs the block and returns the message of what it threw. It returns null when the block returned
 * normally or the throwable had no message. The other test classes in this package use it too.
 */
fun failure(block: () -> Unit): String? = runCatching(block).exceptionOrNull()?.message

@RunWith(AppRunner::class)
class ProvisioningRulesTest {
    /**
     * The smallest profile that applies: the identity, proxy and password of account 0.
     */
    private val base = mapOf("proxy_0.reg_identity" to "sip:200@pbx.test", "proxy_0.reg_proxy" to "sip:pbx.test", "auth_info_0.passwd" to "pw-200")

    @Test
    fun provisioningXmlKeepsSupportedKeysSecretsAsGivenAndWholeSections() {
        // A leading byte order mark is tolerated. The password keeps its spaces while sip.use_info
        // is trimmed, and the unknown section x and android.provisioning_url are dropped, leaving
        // exactly four keys.
        val values = XmlWire.provisioning("\uFEFF" + profileXml(*account("200", " pw "),
            "x" to mapOf("y" to "1"), "android" to mapOf("provisioning_url" to "https://other.test/p"), "sip" to mapOf("use_info" to " 1 ")))
        assertEquals(mapOf("proxy_0.reg_identity" to "sip:200@pbx.test", "proxy_0.reg_proxy" to "sip:pbx.test",
            "auth_info_0.passwd" to " pw ", "sip.use_info" to "1"), values)
        val omitted = XmlWire.provisioning(profileXml(*account("200"), "solbenor_dnd" to mapOf("enabled" to "1", "enable_code" to "{{on}}")))
        // That whole section is left out, and its unresolved {{on}} placeholder raises no error,
        // unlike the one in sip.use_info below.
        assertFalse(omitted.keys.any { it.startsWith("solbenor_dnd.") })
        assertEquals("Profile failed: unresolved template value in sip.use_info.",
            failure { XmlWire.provisioning(profileXml(*account("200"), "sip" to mapOf("use_info" to "{\$info}"))) })
        // A document type declaration is refused outright, and a root other than config is refused
        // with the XML failed prefix.
        assertEquals("DTD is not supported", failure { XmlWire.provisioning("<!doctype config><config/>") })
        assertTrue(failure { XmlWire.provisioning("<html/>") }!!.startsWith("XML failed: expected a Linphone config document"))
    }

    @Test
    fun provisioningLinksAndOrigins() {
        // Validation trims the text and lowercases the scheme, but keeps the host's case, port,
        // path and query as given.
        assertEquals("https://Pbx.test:8443/p?x=1", ProvisioningLink.validate(" HTTPS://Pbx.test:8443/p?x=1 "))
        // Plain http, user info, a fragment, an encoded line break, a raw space and an empty
        // authority each fail with the same INVALID message.
        listOf("http://pbx.test/p", "https://u:p@pbx.test/p", "https://pbx.test/p#f", "https://pbx.test/%0a", "https://pbx.test/a b", "https://")
            .forEach { assertEquals(it, ProvisioningLink.INVALID, failure { ProvisioningLink.validate(it) }) }
        // Origins lowercase the host and drop the default port 443, so https with and without :443
        // compare equal, while another port or scheme does not.
        assertEquals("https://pbx.test", ProvisioningLink.origin("https://PBX.test:443/a"))
        assertEquals("https://pbx.test:8443", ProvisioningLink.origin("https://pbx.test:8443/a"))
        assertTrue(ProvisioningLink.sameOrigin("https://pbx.test/a", "https://PBX.test:443/b"))
        assertFalse(ProvisioningLink.sameOrigin("https://pbx.test/a", "https://pbx.test:8443/a"))
        assertFalse(ProvisioningLink.sameOrigin("https://pbx.test/a", "http://pbx.test/a"))
    }

    @Test
    fun credentialsGoOnlyToTheSameHttpsOrigin() {
        val source = "https://PBX.test:443/prov.xml"
        // The source has an upper-case host and an explicit 443, yet it is the same origin as the
        // target, so a Basic Authorization header is built.
        assertEquals(mapOf("Authorization" to "Basic dTpw"), ProvisioningAuth.headers("https://pbx.test/dir.xml", source, "u", "p"))
        // Another host, plain http or another port gets an empty map: credentials are withheld
        // rather than the call failing.
        listOf("https://other.test/dir.xml", "http://pbx.test/dir.xml", "https://pbx.test:8443/dir.xml")
            .forEach { assertEquals(it, emptyMap<String, String>(), ProvisioningAuth.headers(it, source, "u", "p")) }
        // A blank user means no credentials. A user containing a colon is refused, because Basic
        // credentials split user from password at the first colon.
        assertEquals(emptyMap<String, String>(), ProvisioningAuth.headers(source, source, " ", "p"))
        assertEquals("Invalid provisioning credentials", failure { ProvisioningAuth.headers(source, source, "u:v", "p") })
    }

    @Test
    fun diagnosticsTexts() {
        // A redirect gets its own advice, and any other status is reported with its code.
        assertEquals("Download failed: HTTP 302 redirect. Use the final HTTPS provisioning endpoint.", failure { ProvisioningDiagnostics.http(302) })
        assertEquals("Download failed: HTTP 500 returned by the server.", failure { ProvisioningDiagnostics.http(500) })
        // UnknownHostException and SocketTimeoutException are IOException subclasses, yet each
        // keeps its own text. Only the plain IOException gets the network text, and a non-IO
        // exception gets the generic one.
        assertEquals(listOf(
            "Download failed: the server name could not be resolved.",
            "Download failed: the server connection timed out.",
            "Download failed: network connection interrupted or unavailable.",
            "Download failed: unable to request the provisioning document.",
        ), listOf(UnknownHostException(), SocketTimeoutException(), IOException(), IllegalStateException()).map(ProvisioningDiagnostics::download))
        // Only a TLS handshake failure adds a second paragraph with the host, chain helper and
        // stage, API level and app version. The IllegalStateException below gets no such context
        // even with the same arguments.
        assertEquals("Download failed: the secure connection (TLS) could not be established.\n\n" +
            "TLS context: host pbx.test, chain helper off, chain stage none, Android API 35, app 0.1.25",
            ProvisioningDiagnostics.download(SSLHandshakeException("x"), "https://pbx.test/p", 35, "0.1.25"))
        assertEquals("Download failed: unable to request the provisioning document.",
            ProvisioningDiagnostics.download(IllegalStateException(), "https://pbx.test/p", 35, "0.1.25"))
        assertTrue(ProvisioningDiagnostics.xml(SAXException()).startsWith("XML failed: the response is not valid provisioning XML."))
        assertEquals("Account setup failed: the SIP SDK could not configure the account.", ProvisioningDiagnostics.apply(RuntimeException()))
        // The code is chosen from the URL first. Plain http and user info are reported as such
        // even for an XML error, and only a valid https URL lets the SAXException show as
        // XML_FORMAT.
        mapOf("http://pbx.test/x" to "HTTPS_REQUIRED:", "https://u@pbx.test/x" to "URL_CONFIG:", "https://pbx.test/x" to "XML_FORMAT:")
            .forEach { (url, prefix) -> assertTrue(url, PbxServiceDiagnostics.failure(SAXException(), url, 35, "v").startsWith(prefix)) }
        assertTrue(PbxServiceDiagnostics.failure(IllegalArgumentException(), "https://pbx.test/x", 35, "v").startsWith("RESPONSE_FORMAT:"))
    }

    @Test
    fun applyProfileSetsRegisterExpiryAndDtmf() {
        // Expiry is kept within 60 to 86,400 seconds, and text that is not a number falls back to
        // 600: 30 becomes 60 and 100000 becomes 86400.
        mapOf("30" to 60, "100000" to 86_400, "abc" to 600).forEach { (given, expected) ->
            app.phone.applyProfile(base + ("proxy_0.reg_expires" to given))
            assertEquals(expected, app.phone.core.defaultAccount!!.params.expires)
        }
        // Profiles without sip DTMF keys leave RFC 2833 on and SIP INFO off, and the two keys
        // switch both.
        assertTrue(app.phone.core.useRfc2833ForDtmf)
        assertFalse(app.phone.core.useInfoForDtmf)
        app.phone.applyProfile(base + mapOf("sip.use_rfc2833" to "false", "sip.use_info" to "true"))
        assertFalse(app.phone.core.useRfc2833ForDtmf)
        assertTrue(app.phone.core.useInfoForDtmf)
    }

    @Test
    fun previousAccountIsKeptWhenApplyingANewOneFails() {
        val phone = PhoneEngine(app, object : ProfileStore {
            override fun load() = emptyMap<String, String>()
            override fun save(values: Map<String, String>) = throw IOException("disk full")
            override fun clear() = Unit
        })
        // persist = false skips the store, whose save always throws, so this first account can
        // apply.
        phone.applyProfile(base, persist = false)
        val kept = phone.core.defaultAccount
        assertEquals("Profile failed: proxy_0.reg_proxy needs a SIP server address.",
            failure { phone.applyProfile(base + ("proxy_0.reg_proxy" to "tel:123")) })
        assertEquals("Account storage failed: the encrypted profile could not be saved. Previous account retained.",
            failure { phone.applyProfile(base + ("proxy_0.reg_identity" to "sip:300@pbx.test")) })
        assertSame(kept, phone.core.defaultAccount)
        assertEquals(listOf(kept), phone.core.accountList.toList())
        assertEquals(base, phone.profile)
    }
}
