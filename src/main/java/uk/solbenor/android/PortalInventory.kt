/*
 * Registers this device's installation with a licensing portal and fetches profile photos for the
 * signed-in account, keeping a per-account identity in a SecureStore. report builds an account key
 * and allows at most one attempt per hour. It then queues work on a single worker thread: load
 * saved photos, create or reuse the installation id, secret and device name, POST the
 * registration, and, only if that succeeds, request the avatar list. Results are posted back to
 * the main looper, which updates the status fields and calls changed so the caller can refresh.
 * clear resets this state and deletes the previous account's saved photos.
 */
package uk.solbenor.android

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection

/**
 * Reads the stream to its end in 4096-byte chunks and throws IllegalStateException once the total
 * would pass limit. A stream of exactly limit bytes is accepted, and an empty stream gives an
 * empty array.
 */
fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val buffer = ByteArrayOutputStream()
    val chunk = ByteArray(4096)
    while (true) {
        val count = read(chunk)
        if (count < 0) break
        // The check runs before writing, so the buffer never grows beyond limit.
        check(buffer.size() + count <= limit) { "Check failed." }
        buffer.write(chunk, 0, count)
    }
    return buffer.toByteArray()
}

/** Creates and reuses a stable per-account inventory identity. */
class PortalInventory(context: Context, private val changed: () -> Unit) {
    private val vault = SecureStore(context, "portal-inventory")
    private val photos = PortalAvatars(context)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    /**
     * Hex key of the account being reported, or empty when there is none; worker results whose key
     * no longer matches are dropped.
     */
    private var current = ""
    /**
     * Start time in milliseconds of the last report; 0 makes the next report run at once.
     */
    private var lastAttempt = 0L
    /**
     * Set before work is queued and cleared only in the main-thread callback, so a second report
     * is skipped while one is pending.
     */
    private var inFlight = false
    private var images: Map<String, Bitmap> = emptyMap()
    private var tenantCode = ""
    var photoStatus = "Profile photos not synced"; private set
    var status = "Portal reporting not configured"; private set

    /**
     * Looks up the plain extension key first, then the same key suffixed with the tenant key.
     */
    fun photo(extension: String): Bitmap? =
        images[PortalAvatars.key(extension)] ?: images["${PortalAvatars.key(extension)}-${PortalAvatars.key(tenantCode)}"]

    fun clear() {
        val clearedAccount = current
        current = ""; lastAttempt = 0; images = emptyMap(); tenantCode = ""; photoStatus = "Profile photos not synced"
        status = "No account to report"
        // Deletion runs on the single worker thread, so it waits behind any report job already
        // queued.
        if (clearedAccount.isNotBlank()) worker.execute { runCatching { photos.delete(clearedAccount) } }
    }

    fun report(
        profile: Map<String, String>,
        username: String,
        domain: String,
        displayName: String,
    ) {
        // Trailing slashes are stripped so the API paths appended below join with exactly one
        // slash.
        val portal = profile["solbenor_licensing.portal_base_url"].orEmpty().trim().trimEnd('/')
        val tenant = profile["solbenor_licensing.tenant_code"].orEmpty()
            .ifBlank { profile["solbenor_cti.tenant"].orEmpty() }
        if (portal.isBlank() || tenant.isBlank() || username.isBlank()) {
            clear(); status = "Portal reporting not configured"; return
        }
        val uri = runCatching { URI(portal) }.getOrNull()
        // Rejects a non-https scheme, a missing host, user info, a query or a fragment, so
        // appending a path gives a plain endpoint URL on the given host.
        if (uri == null || uri.scheme != "https" || uri.host.isNullOrBlank() || uri.userInfo != null || uri.query != null || uri.fragment != null) {
            clear(); status = "Portal requires an HTTPS base URL"; return
        }
        val application = profile["solbenor_licensing.application_code"].orEmpty().ifBlank { "solbenor-windows-client" }
        // SHA-256 of the joined fields as 64 lowercase hex characters; changing portal,
        // application, tenant, username or domain yields a new key and therefore a separate stored
        // identity.
        val accountKey = MessageDigest.getInstance("SHA-256").digest("$portal|$application|$tenant|$username@$domain".toByteArray()).joinToString("") { "%02x".format(it) }
        val changedAccount = accountKey != current
        if (changedAccount) {
            current = accountKey; lastAttempt = 0; images = emptyMap()
            tenantCode = tenant; photoStatus = "Loading profile photos…"
        }
        val now = System.currentTimeMillis()
        // Throttle: with lastAttempt 1,000 a call at 3,600,999 is skipped and one at 3,601,000
        // runs. A negative difference, such as after a clock change, falls outside the range and
        // also runs.
        if (inFlight || now - lastAttempt in 0 until 3_600_000) return
        inFlight = true; lastAttempt = now; status = "Reporting installation…"
        // Copied so the worker reads a fixed map even if the caller's map changes later.
        val profileSnapshot = profile.toMap()
        // Saved photos load whenever none are shown, also after an account change that came while
        // another report was running.
        val loadSaved = images.isEmpty()
        worker.execute {
            if (loadSaved) {
                val cached = photos.cached(accountKey, username)
                // Applied only if the account is still current when the post runs.
                main.post { if (current == accountKey) { images = cached; changed() } }
            }
            val result = runCatching {
                val secrets = vault.load().toMutableMap()
                // Identity values are created once per account key and saved before any network
                // call, so retries reuse them.
                val installationId = secrets["$accountKey.uuid"] ?: UUID.randomUUID().toString().also { secrets["$accountKey.uuid"] = it }
                // 48 random bytes encode to 64 URL-safe Base64 characters without line breaks.
                val installationSecret = secrets["$accountKey.secret"] ?: ByteArray(48).also { SecureRandom().nextBytes(it) }.let { Base64.encodeToString(it, Base64.NO_WRAP or Base64.URL_SAFE).also { secret -> secrets["$accountKey.secret"] = secret } }
                val device = secrets["$accountKey.device"] ?: "${Build.MANUFACTURER} ${Build.MODEL}".take(100).also { secrets["$accountKey.device"] = it }
                vault.save(secrets)
                val body = JSONObject(mapOf("application_code" to application, "installation_uuid" to installationId, "installation_secret" to installationSecret, "platform" to "android", "tenant_code" to tenant, "tenant_name" to profileSnapshot["solbenor_licensing.tenant_name"].orEmpty(), "extension_key" to username, "extension_display_name" to displayName.take(150), "computer_name" to device, "app_version" to "0.1.25")).toString()
                val connection = URL("$portal/api/v1/installation-register.php").openConnection() as HttpsURLConnection
                // Redirects are not followed, so the request stays on the validated host.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000; connection.readTimeout = 15_000
                connection.requestMethod = "POST"; connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                try {
                    connection.outputStream.use { it.write(body.toByteArray()) }
                    // A non-2xx response throws, and the outer runCatching turns it into a failed
                    // result.
                    check(connection.responseCode in 200..299) { "Check failed." }
                    val bytes = connection.inputStream.use { it.readBytesBounded(32 * 1024) }
                    // The reply is capped at 32 KiB and must be JSON whose ok field is true.
                    check(JSONObject(String(bytes)).optBoolean("ok")) { "Check failed." }
                } finally {
                    connection.disconnect()
                }

                // Photo errors are caught here, so registration still counts as a success; the
                // outer result then wraps this inner Result.
                runCatching {
                    // The secret is removed from the body and sent instead as the bearer token.
                    val imageBody = JSONObject(body).apply { remove("installation_secret"); put("action", "list") }.toString()
                    val imageConnection = URL("$portal/api/v1/profile-avatars.php").openConnection() as HttpsURLConnection
                    imageConnection.instanceFollowRedirects = false
                    imageConnection.connectTimeout = 15_000; imageConnection.readTimeout = 15_000
                    imageConnection.requestMethod = "POST"; imageConnection.doOutput = true
                    imageConnection.setRequestProperty("Content-Type", "application/json")
                    imageConnection.setRequestProperty("Authorization", "Bearer $installationSecret")
                    try {
                        imageConnection.outputStream.use { it.write(imageBody.toByteArray()) }
                        check(imageConnection.responseCode in 200..299) { "Check failed." }
                        val imageBytes = imageConnection.inputStream.use { it.readBytesBounded(PortalAvatars.MAX_RESPONSE) }
                        // Raw bytes are saved only after parsing succeeds.
                        PortalAvatars.parse(imageBytes, username).also { photos.save(accountKey, imageBytes) }
                    } finally {
                        imageConnection.disconnect()
                    }
                }
            }
            main.post {
                inFlight = false
                // inFlight is cleared first so a newer account can start its own report.
                if (current != accountKey) return@post
                status = if (result.isSuccess) "Installation reported to portal" else "Portal reporting unavailable · calls are unaffected"
                // Moves lastAttempt 3,000,000 ms back, so a retry is allowed after 600,000 ms (ten
                // minutes) instead of an hour.
                if (result.isFailure) lastAttempt = System.currentTimeMillis() - 3_000_000
                // If registration succeeded, the inner result decides the photo status; if it
                // failed, the photos stay as they are.
                result.getOrNull()?.let { loaded ->
                    loaded.fold(
                        onSuccess = { images = it; photoStatus = "Profile photos synced" },
                        onFailure = { photoStatus = "Photo refresh unavailable · showing saved photos" },
                    )
                }
                changed()
            }
        }
    }
}
