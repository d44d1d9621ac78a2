/*
 * Exercises the PhoneEngine's background work, mostly against a StandInServer: voicemail listing
 * and playback, portal reporting with profile photos, app updates, push tokens and incoming-call
 * pushes, hourly profile refresh, and TLS chain diagnostics. Time is moved by advancing the
 * Robolectric main looper and by rewriting the stored last_attempt, and tests wait on visible
 * state with settle. Files in the data folder are rewritten mid-test to change what the server
 * returns. The portal test builds a second PhoneEngine on the same app to see what survives a
 * restart.
 */
package uk.solbenor.android

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.res.Resources
import android.graphics.Bitmap
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Account
import org.linphone.core.Core
import org.linphone.core.CoreListenerStub
import org.linphone.core.Factory
import org.linphone.core.MessageWaitingIndication
import org.linphone.core.RegistrationState
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import uk.solbenor.android.standin.StandInServer

@RunWith(AppRunner::class)
class ServiceJobsTest {
    /** An hour has passed since the last refresh, and the 60 s timer comes round. */
    private fun anHourLater() {
        // 3,700,000 ms is 61 minutes 40 seconds, just past an hour. commit writes it
        // synchronously, so the value is in place before the timer runs.
        app.getSharedPreferences("hourly-refresh", 0).edit().putLong("last_attempt", System.currentTimeMillis() - 3_700_000).commit()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        settle()
    }

    @Test
    fun voicemailIndicatorListPlaybackAndRefusedKey() {
        // The INBOX message gives the name and number separately, and the Old one a combined
        // callerid. Changing the api-key file later makes the same refresh fail with 401.
        val data = dataFolder(mapOf(
            "pbx/api-key" to "k1",
            "pbx/voicemail/acme/200/INBOX/msg0000.txt" to "calleridname=Bob\ncalleridnum=201\norigtime=1765900000\nduration=12",
            "pbx/voicemail/acme/200/INBOX/msg0000.wav" to "RIFF audio",
            "pbx/voicemail/acme/200/Old/msg0001.txt" to "callerid=Carol <202>\norigtime=1765800000\nduration=40",
        ))
        StandInServer(data).use { server ->
            // No mailbox in the profile: it is looked up through the PBX's extensions.
            signIn("200-acme", mapOf("solbenor_cti.api_url" to server.url("pbx/openapi.php"), "solbenor_cti.api_key" to "k1",
                "solbenor_cti.tenant" to "acme"))
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen.click("Voicemail")
            screen.click("Refresh")
            settle { "2 messages" in screen.screenText() }
            // INBOX messages come first and are marked new, Old ones are not, and each has its own
            // Play button.
            assertTrue(screen.screenText(), "Bob201 · 1765900000 · 12 s · new\nPlay\nCarol <202> · 1765800000 · 40 s\nPlay" in screen.screenText())
            val factory = Factory.instance()
            MessageWaitingIndication.send(factory.createAddress("sip:200-acme@pbx.test"), factory.createAddress("sip:200@pbx.test"), true)
            // A message waiting indication for the account makes the screen show that new
            // voicemail is waiting.
            settle { "New voicemail waiting" in screen.screenText() }

            val played = File(app.cacheDir, "voicemail-playback.wav")
            // The shadow player reports a length of 5,000 ms for the cache file that playback
            // uses, so idling 6 s below plays it to its end.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.path), ShadowMediaPlayer.MediaInfo(5_000, 0))
            screen.click("Play")
            settle { app.phone.voicemail.playingId == "msg0000" }
            screen.click("Stop")
            // Stopping clears playingId to an empty string, not null.
            assertEquals("", app.phone.voicemail.playingId)
            // Played to its end, or stopped by a player error: the playback is released either way.
            screen.click("Play")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
            settle { app.phone.voicemail.status == "Playback finished" }
            assertEquals("", app.phone.voicemail.playingId)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(played.path), ShadowMediaPlayer.MediaInfo(5_000, 0).apply {
                // This time the player fails 1 s in, so idling 2 s reaches the error, and the
                // cached audio file must be deleted afterwards.
                scheduleErrorAtOffset(1_000, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0)
            })
            screen.click("Play")
            settle { app.phone.voicemail.playingId == "msg0000" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
            settle { app.phone.voicemail.status == "This audio format could not be played." }
            assertEquals("", app.phone.voicemail.playingId)
            assertFalse(played.exists())
            // A PBX that answers the message list as a plain-text table.
            val table = "msgid\tcallerid\tduration\nmsg0007\tDan <204>\t9"
            // The fetch lambda ignores its arguments and returns a tab-separated table, which load
            // reads by its header row. The missing time becomes empty and the message counts as
            // not new.
            val client = VoicemailClient(mapOf("solbenor_cti.api_url" to server.url("pbx/openapi.php")), "200", "200") { _, _ -> table }
            assertEquals(listOf(VoiceMessage("msg0007", "Dan <204>", "", 9, false)), client.load().second)

            File(data, "pbx/api-key").writeText("k2")
            screen.click("Refresh")
            // With the server's key changed, refresh shows the 401 under the Message download
            // heading.
            settle { "Voicemail — Message download: Download failed: HTTP 401." in screen.screenText() }
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun portalReportsTheInstallationAndShowsPhotos() {
        // Native graphics mode lets Bitmap.compress produce real PNG bytes for the avatars.
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val data = dataFolder(emptyMap())
        // Avatars for 200 and 201 go under the acme tenant, matching the tenant_code given at
        // sign-in.
        listOf("200", "201").forEach { File(data, "portal/avatars/acme/$it.png").apply { parentFile.mkdirs() }.writeBytes(png) }
        StandInServer(data).use { server ->
            signIn("200", mapOf("solbenor_licensing.portal_base_url" to server.url("portal"), "solbenor_licensing.tenant_code" to "acme"))
            settle { app.phone.portal.photoStatus == "Profile photos synced" }
            assertEquals("Installation reported to portal", app.phone.portal.status)
            assertNotNull(app.phone.photoFor("201"))
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertTrue(screen.views().any { it.contentDescription == "Your profile photo" })

            val installations = File(data, "portal/installations")
            // The regex replaces everything after the first space on each line, because . does not
            // match a line break, so every installation record now carries another secret.
            installations.writeText(installations.readText().replace(Regex(" .*"), " another-secret"))
            val restarted = PhoneEngine(app)
            // Portal reporting then fails for the restarted engine, but it still offers its own
            // photo.
            settle { restarted.portal.status == "Portal reporting unavailable · calls are unaffected" }
            assertNotNull(restarted.ownPhoto)
        }
    }

    @Test
    fun appUpdateIsCheckedDownloadedVerifiedAndInstalled() {
        // 22 characters repeated 200 times give a package of 4,400 bytes, whose size and SHA-256
        // go into the manifest.
        val apk = "signed update package ".repeat(200).toByteArray()
        val data = dataFolder(emptyMap())
        File(data, "softphone/android/soft-switch-0.1.26.apk").apply { parentFile.mkdirs() }.writeBytes(apk)
        fun publish(sha256: String) = File(data, "softphone/android/update.json").writeText(JSONObject(mapOf(
            "schemaVersion" to 1, "platform" to "android", "packageName" to "uk.solbenor.android", "published" to true,
            "versionCode" to 27, "version" to "0.1.26", "size" to apk.size, "sha256" to sha256, "minSdk" to 24,
            "downloadUrl" to "https://updates.example/softphone/android/soft-switch-0.1.26.apk", "releaseNotes" to "Fixes",
        )).toString())
        // The digest is written as lowercase hex, two digits per byte, 64 in all.
        publish(MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
        // The installed app and the archive at the download path share one signer. The archive
        // also reports this package name, version 0.1.26 and code 27.
        val signer = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature(byteArrayOf(1, 2, 3)))) }
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signer
        packages.setPackageArchiveInfo(File(app.cacheDir, "updates/download.part").path, PackageInfo().apply {
            packageName = app.packageName; versionName = "0.1.26"; longVersionCode = 27; signingInfo = signer
        })
        // The server listens on 443, the port implied by the https download URL in the manifest.
        StandInServer(data, 443).use {
            val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            screen.click("Settings")
            screen.click("Check now")
            settle { !AppUpdates.running && "Version 0.1.26 is available." in screen.screenText() }
            screen.click("Download and install 0.1.26")
            settle { !AppUpdates.running && "Installing version 0.1.26…" in screen.screenText() }
            // One installer session is opened for the package that passed the check.
            assertEquals(1, app.packageManager.packageInstaller.mySessions.size)

            // A published sha256 that differs from the package's digest must stop the install
            // before any new session, so the count stays at 1.
            publish("0".repeat(64))
            screen.click("Check now")
            // Waiting for available to be set again ensures the new manifest was read before
            // downloading.
            settle { !AppUpdates.running && AppUpdates.available != null }
            screen.click("Download and install 0.1.26")
            settle { "The update integrity check failed. Nothing was installed." in screen.screenText() }
            assertEquals(1, app.packageManager.packageInstaller.mySessions.size)
        }
    }

    @Test
    fun pushTokenAndIncomingCallPushWakeTheRegistration() {
        val base = app.baseContext
        val shipped = base.resources
        // The base context's resources are swapped by reflection for ones that return a push app
        // id and sender id, and every other text comes from the shipped resources.
        ReflectionHelpers.callInstanceMethod<Unit>(base, "setResources", ReflectionHelpers.ClassParameter.from(Resources::class.java,
            object : Resources(shipped.assets, shipped.displayMetrics, shipped.configuration) {
                override fun getText(id: Int): CharSequence = when (id) {
                    R.string.push_app_id -> "1:123456:android:abc"
                    R.string.push_sender_id -> "123456"
                    else -> super.getText(id)
                }
            }))
        signIn("200")
        var wakes = 0
        // Each registration that enters Progress counts as one wake.
        app.phone.core.addListener(object : CoreListenerStub() {
            override fun onAccountRegistrationStateChanged(core: Core, account: Account, state: RegistrationState?, message: String) {
                if (state == RegistrationState.Progress) wakes++
            }
        })
        val service = Robolectric.buildService(PushMessaging::class.java).create().get()
        val token = "token_" + "a".repeat(30)
        service.onNewToken(token)
        // A new token alone triggers one re-registration, after which the contact parameters carry
        // the token, the sender id and the account key.
        settle { wakes == 1 }
        val key = PushEnvelope.accountKey("200", "pbx.test")
        assertEquals("pn-provider=fcm;pn-param=123456;pn-prid=$token;ss-account=$key", app.phone.core.defaultAccount!!.params.contactUriParameters)

        fun push(sentAt: Long, account: String = key, wake: String = "0".repeat(32)) {
            val message = RemoteMessage(Bundle().apply {
                putString("type", "incoming_call"); putString("account_key", account); putString("wake_id", wake); putString("sent_at", "$sentAt")
            })
            // Delivery runs on its own thread, and the helper waits until that thread has ended
            // before any wakes are counted.
            val delivery = thread { service.onMessageReceived(message) }
            settle { !delivery.isAlive }
        }
        val now = System.currentTimeMillis() / 1000
        push(now)
        assertEquals(2, wakes)
        // A repeated wake id, a push sent 60 s ago and a push for account 201 are each ignored.
        // The last two use new wake ids, so only one rule rejects each of them.
        push(now)
        push(now - 60, wake = "1".repeat(32))
        push(now, PushEnvelope.accountKey("201", "pbx.test"), "2".repeat(32))
        assertEquals(2, wakes)
    }

    @Test
    fun hourlyRefreshAppliesAChangedProfileOnly() {
        // The phonebook URL is a placeholder, replaced with the server's address once the server
        // is up.
        val profile = profileXml(*account("200"), "app" to mapOf("remote_phonebook_url" to "PHONEBOOK"))
        val data = dataFolder(mapOf("dir/phonebook.xml" to "<YealinkIPPhoneDirectory/>"))
        StandInServer(data).use { server ->
            val file = File(data, "prov/200.xml").apply { parentFile.mkdirs(); writeText(profile.replace("PHONEBOOK", server.url("dir/phonebook.xml"))) }
            app.phone.provision(server.url("prov/200.xml")) {}
            settle { app.phone.status == "Connected" && app.phone.directoryStatus == "Directory updated" }
            val account = app.phone.core.defaultAccount
            File(data, "dir/phonebook.xml").writeText("<YealinkIPPhoneDirectory><DirectoryEntry><Name>Dan</Name><Telephone>204</Telephone></DirectoryEntry></YealinkIPPhoneDirectory>")

            anHourLater()
            // The changed phonebook is fetched, but the unchanged profile is not applied again, so
            // the account object stays the same.
            settle { !app.phone.busy && app.phone.contacts.map { it.name } == listOf("Dan") }
            assertSame(account, app.phone.core.defaultAccount)

            // Every closing section tag gets a reg_expires entry, which changes the profile, so
            // the next hourly refresh applies it.
            file.writeText(file.readText().replace("</section>", "<entry name=\"reg_expires\">1200</entry></section>"))
            anHourLater()
            settle { app.phone.value("proxy_0.reg_expires") == "1200" }
        }
    }

    @Test
    fun pbxHostWhoseChainCannotBeCompletedReportsTheStage() {
        val data = dataFolder(mapOf("prov.xml" to profileXml(*account("200"))))
        StandInServer(data, 443, System.getProperty("standin.untrusted")).use {
            var result: String? = null
            app.phone.provision("https://pbx-a.example/prov.xml") { result = it }
            settle { result != null }
            // The message names the chain stage. Unlike the handshake case in
            // ProvisioningRulesTest, its TLS context reports the chain helper as on.
            assertTrue(result, result!!.startsWith("Download failed: the PBX certificate chain could not be completed (DIFFERENT_ISSUER).") &&
                "TLS context: host pbx-a.example, chain helper on, chain stage DIFFERENT_ISSUER" in result!!)
        }
    }
}
