/*
 * Checks a remote JSON manifest for a newer Android release of this package, then downloads and
 * verifies its APK into the cache directory. Callers run beginCheck, which throttles and marks a
 * check as running, then check, which sets available and status; download takes the AppRelease
 * that check produced. The shared fields are volatile so another thread can read status and
 * available while work runs, for example on the single-thread executor here. The download is
 * accepted only once its size, SHA-256, package identity, version and signers all match.
 */
package uk.solbenor.android

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

object AppUpdates {
    /**
     * One worker thread, so tasks submitted here run one at a time in submission order.
     */
    val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private var lastCheck = 0L
    @Volatile var running = false
    @Volatile var available: AppRelease? = null
    @Volatile var status = "Checks for updates when you open the app. Downloads start only when you choose."

    /**
     * Returns true only when the caller should go on to run check. A running check always refuses.
     * An automatic check within one hour (3,600,000 ms) of the last is refused, while a manual one
     * is not. If the clock has moved back so now is before lastCheck, the throttle is skipped.
     * Synchronized so two callers cannot both pass the running test.
     */
    @Synchronized
    fun beginCheck(manual: Boolean): Boolean {
        val now = System.currentTimeMillis()
        if (running) return false
        if (!manual && now >= lastCheck && now - lastCheck < 3_600_000) return false
        running = true
        lastCheck = now
        status = "Checking for updates…"
        return true
    }

    /**
     * Redirects are not followed, so a 3xx reply surfaces as a non-200 code and fails in check and
     * download. The identity encoding asks for an uncompressed body so the bytes read match the
     * declared size.
     */
    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = false
            connectTimeout = 15_000
            readTimeout = 30_000
            useCaches = false
            setRequestProperty("Accept-Encoding", "identity")
        }

    /**
     * Clears available first so a failed or negative result never leaves an old release behind. A
     * 404 and an unpublished manifest both return null with a status message. Other non-200 codes,
     * malformed JSON, missing keys, or a manifest for another schema, platform or package all
     * throw.
     */
    fun check(): AppRelease? {
        available = null
        val connection = connection("https://updates.example/softphone/android/update.json")
        try {
            if (connection.responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                status = "No Android release has been published yet."
                return null
            }
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("The update server is unavailable. Try again later.")
            }
            val body = connection.inputStream.use { stream ->
                val out = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val read = stream.read(buffer)
                    if (read < 0) break
                    // Caps the manifest at 32,768 bytes, testing before each write: holding 30,000
                    // bytes and reading 4,096 more gives 34,096 and throws.
                    if (out.size() + read > 32768) {
                        throw IllegalStateException("The update information is too large.")
                    }
                    out.write(buffer, 0, read)
                }
                out.toByteArray()
            }
            val json = JSONObject(String(body, Charsets.UTF_8))
            if (json.getInt("schemaVersion") != 1 ||
                json.getString("platform") != "android" ||
                json.getString("packageName") != "uk.solbenor.android") {
                throw IllegalStateException("The update information is for another app.")
            }
            if (!json.getBoolean("published")) {
                status = "No Android release has been published yet."
                return null
            }
            // The hash is lowercased to match the lowercase hex built in download. Release notes
            // are optional and cut to 2,000 characters.
            val release = AppRelease(
                code = json.getLong("versionCode"),
                version = json.getString("version"),
                url = UpdatePolicy.downloadUrl(json.getString("downloadUrl")),
                size = json.getLong("size"),
                sha256 = json.getString("sha256").lowercase(Locale.ROOT),
                minSdk = json.getInt("minSdk"),
                releaseNotes = json.optString("releaseNotes").take(2000),
            )
            UpdatePolicy.metadata(release.code, release.version, release.size, release.sha256, release.minSdk)
            // Only version codes above 26 count as an update. verifyApk checks the same bound
            // again on the downloaded package.
            if (release.code <= 26L) {
                status = "You have the latest published version."
                return null
            }
            if (release.minSdk > Build.VERSION.SDK_INT) {
                status = "A newer release needs a newer Android version."
                return null
            }
            available = release
            status = "Version ${release.version} is available."
            return release
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Re-runs the URL through UpdatePolicy.downloadUrl, so a release not built by check passes the
     * same gate. The fixed file names mean each call wipes any earlier download. Bytes stream into
     * the part file, which is renamed to the APK only after every check passes. The finally block
     * deletes the part file, so a failure leaves neither file behind.
     */
    fun download(context: Context, release: AppRelease): File {
        UpdatePolicy.downloadUrl(release.url)
        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        val part = File(dir, "download.part")
        val apk = File(dir, "solbenor-update.apk")
        part.delete()
        apk.delete()
        val connection = connection(release.url)
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("The update download is unavailable. Please try again later.")
            }
            // A missing or unparsable Content-Length becomes -1 and skips this early check,
            // leaving the running total to enforce the size.
            val expected = connection.getHeaderField("Content-Length")?.toLongOrNull() ?: -1
            if (expected != -1L && expected != release.size) {
                throw IllegalStateException("The update size does not match.")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var total = 0L
            connection.inputStream.use { input ->
                part.outputStream().use { output ->
                    val buffer = ByteArray(65_536)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        total += read
                        // Stops as soon as the body exceeds the expected size, before writing the
                        // excess.
                        if (total > release.size) {
                            throw IllegalStateException("The update size does not match.")
                        }
                        output.write(buffer, 0, read)
                        digest.update(buffer, 0, read)
                    }
                }
            }
            // Each digest byte becomes two lowercase hex digits, for example byte 10 gives "0a". A
            // body shorter than the expected size gets through the loop but fails the total
            // comparison below.
            val calculated = digest.digest().joinToString("") { "%02x".format(it) }
            if (total != release.size || calculated != release.sha256) {
                throw IllegalStateException("The update integrity check failed. Nothing was installed.")
            }
            verifyApk(context, part, release)
            if (!part.renameTo(apk)) {
                throw IllegalStateException("Could not save the verified update.")
            }
        } finally {
            connection.disconnect()
            part.delete()
        }
        return apk
    }

    /**
     * Throws unless the archive has this app's package name, exactly the release's version code
     * and name, a code above 26, and the same signer set as the installed app. From API 28 it
     * reads signing certificates and the long version code. Older versions use the deprecated
     * signatures and the int versionCode.
     */
    fun verifyApk(context: Context, file: File, release: AppRelease) {
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) PackageManager.GET_SIGNING_CERTIFICATES else @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
        val current = context.packageManager.getPackageInfo(context.packageName, flags)
        val candidate = context.packageManager.getPackageArchiveInfo(file.absolutePath, flags)
            ?: throw IllegalStateException("The download is not a valid Android package.")
        val candidateCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) candidate.longVersionCode else @Suppress("DEPRECATION") candidate.versionCode.toLong()
        if (candidate.packageName != context.packageName || candidateCode != release.code ||
            candidateCode <= 26L || candidate.versionName != release.version) {
            throw IllegalStateException("The downloaded package does not match the update.")
        }
        fun signatures(info: PackageInfo): Set<String> {
            val signatures = (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.apkContentsSigners
            } else {
                @Suppress("DEPRECATION")
                info.signatures
            }).orEmpty()
            return signatures.map { it.toCharsString() }.toSet()
        }
        val currentSigners = signatures(current)
        // An empty installed signer set is rejected so that two empty sets never count as a match.
        // The sets must be equal, not merely overlap.
        if (currentSigners.isEmpty() || currentSigners != signatures(candidate)) {
            throw IllegalStateException("This update was not signed with your app’s signing key.")
        }
    }
}
