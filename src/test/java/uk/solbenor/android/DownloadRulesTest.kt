package uk.solbenor.android

import android.graphics.Bitmap
import android.net.http.X509TrustManagerExtensions
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.PublicKey
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import javax.security.auth.x500.X500Principal
import org.bouncycastle.asn1.x509.BasicConstraints
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.x509.X509V3CertificateGenerator
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import uk.solbenor.android.standin.StandInServer

/** A system trust manager that refuses an empty chain with a CertificateException, as the interface allows. */
class EmptyRefusing(private val system: X509TrustManager) : X509TrustManager by system {
    fun checkServerTrusted(chain: Array<X509Certificate>, authType: String, host: String): List<X509Certificate> {
        if (chain.isEmpty()) throw CertificateException("Empty chain")
        return X509TrustManagerExtensions(system).checkServerTrusted(chain, authType, host)
    }
}

@RunWith(AppRunner::class)
class DownloadRulesTest {
    @Test
    fun appUpdatesRefuseLargeInformationRedirectsAndWrongSizes() {
        val data = dataFolder(mapOf("softphone/android/update.json" to " ".repeat(40_000), "update.apk" to "0123456789",
            "moved.apk.redirect" to "https://updates.example/update.apk"))
        StandInServer(data, 443).use {
            assertEquals("The update information is too large.", failure { AppUpdates.check() })
            File(data, "softphone/android/update.json").renameTo(File(data, "elsewhere.json"))
            File(data, "softphone/android/update.json.redirect").writeText("https://updates.example/elsewhere.json")
            assertEquals("The update server is unavailable. Try again later.", failure { AppUpdates.check() })
            fun release(url: String, size: Long) = AppRelease(27, "0.1.26", "https://updates.example/$url", size, "0".repeat(64), 24, "")
            assertEquals("The update download is unavailable. Please try again later.", failure { AppUpdates.download(app, release("moved.apk", 10)) })
            assertEquals("The update size does not match.", failure { AppUpdates.download(app, release("update.apk", 9)) })
            assertTrue(File(app.cacheDir, "updates").list()!!.isEmpty())
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun portalAvatarsKeepOnlyValidEntries() {
        fun png(width: Int, height: Int) = ByteArrayOutputStream().also {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        fun sha(bytes: ByteArray) = java.security.MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02X".format(it) }
        fun entry(key: String, image: ByteArray, mime: String = "image/png", digest: String = sha(image)) = JSONObject(mapOf(
            "extension_key" to key, "image_base64" to Base64.encodeToString(image, Base64.DEFAULT), "mime_type" to mime, "sha256" to digest))
        fun response(own: String, vararg entries: JSONObject, ok: Boolean = true) = JSONObject(mapOf(
            "ok" to ok, "own_extension_key" to own, "avatars" to JSONArray(entries.toList()))).toString().toByteArray()
        val small = png(4, 4)
        val photos = PortalAvatars.parse(response("200", entry("201", small), entry("bad key!", small), entry("202", small, "image/gif"),
            entry("203", small, digest = "00"), entry("204", small, "image/jpeg"), entry("205", png(1000, 600))), " 200 ")
        assertEquals(setOf("201", "205"), photos.keys)
        assertEquals(125 to 75, photos.getValue("205").let { it.width to it.height })
        assertTrue(runCatching { PortalAvatars.parse(response("201", entry("201", small)), "200") }.isFailure)
        assertTrue(runCatching { PortalAvatars.parse(response("200", ok = false), "200") }.isFailure)
        assertTrue(runCatching { PortalAvatars.parse(response("200", *Array(2_001) { entry("x", small) }), "200") }.isFailure)
    }

    @Test
    fun readBytesBoundedStopsPastTheLimit() {
        assertEquals(10, ByteArray(10).inputStream().readBytesBounded(10).size)
        assertTrue(runCatching { ByteArray(10).inputStream().readBytesBounded(9) }.isFailure)
    }

    @Test
    fun chainCompletionStages() {
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        var serial = 1L
        fun cert(subject: String, issuer: String, key: PublicKey, signer: PrivateKey, ca: Boolean = false): X509Certificate =
            X509V3CertificateGenerator().apply {
                setSerialNumber(BigInteger.valueOf(serial++)); setSubjectDN(X500Principal(subject)); setIssuerDN(X500Principal(issuer))
                setNotBefore(Date(System.currentTimeMillis() - 86_400_000)); setNotAfter(Date(System.currentTimeMillis() + 86_400_000))
                setPublicKey(key); setSignatureAlgorithm("SHA256withRSA")
                if (ca) addExtension(Extension.basicConstraints, true, BasicConstraints(true))
            }.generate(signer)
        val (root, middle, impostor, leafKey) = List(4) { keys.generateKeyPair() }
        val rootCert = cert("CN=Root", "CN=Root", root.public, root.private, ca = true)
        val intermediate = cert("CN=Intermediate", "CN=Root", middle.public, root.private, ca = true)
        val leaf = cert("CN=pbx-a.example", "CN=Intermediate", leafKey.public, middle.private)
        fun system(anchor: X509Certificate) = TrustManagerFactory.getInstance("PKIX").apply {
            init(KeyStore.getInstance(KeyStore.getDefaultType()).apply { load(null); setCertificateEntry("anchor", anchor) })
        }.trustManagers.filterIsInstance<X509TrustManager>().first()
        val trusting = ChainCompletingTrustManager(system(rootCert), intermediate, "pbx-a.example")
        assertTrue(intermediate in trusting.checkServerTrusted(arrayOf(leaf), "RSA", "pbx-a.example"))
        assertEquals("Unexpected TLS peer", failure { trusting.checkServerTrusted(arrayOf(leaf), "RSA", "pbx-b.example") })

        val other = cert("CN=Other", "CN=Other", impostor.public, impostor.private, ca = true)
        val refusing = ChainCompletingTrustManager(EmptyRefusing(system(other)), intermediate, "pbx-a.example")
        fun stage(vararg chain: X509Certificate) = runCatching { refusing.checkServerTrusted(arrayOf(*chain), "RSA") }
            .exceptionOrNull().let { (it as? PbxChainFailure)?.stage ?: it }
        assertEquals(ChainStage.DIFFERENT_ISSUER, stage(rootCert))
        assertEquals(ChainStage.INTERMEDIATE_PRESENT, stage(intermediate, leaf))
        assertEquals(ChainStage.ISSUER_SIGNATURE, stage(cert("CN=pbx-a.example", "CN=Intermediate", leafKey.public, impostor.private)))
        assertEquals(ChainStage.COMPLETED_CHAIN, stage(leaf))
        assertEquals(ChainStage.EMPTY_CHAIN, stage())
    }
}
