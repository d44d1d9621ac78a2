/*
 * Stand-in for the provisioning, PBX, portal and update servers: a small HTTPS server (the JDK's
 * own) on this machine that does their work from a data folder.
 * - Files are served as they are (provisioning and directory XML, update.json, the APK); a folder
 *   holding a ".credentials" file (user:password) asks for that Basic authentication below it, and
 *   a file "<name>.redirect" answers <name> with a redirect to the address it holds.
 * - PBX API (<root>/openapi.php/extensions[/<id>], <root>/proxyapi.php?reqtype=VOICEMAIL): the
 *   key must match <root>/api-key; mailboxes are folders <root>/voicemail/<tenant>/<mailbox>/
 *   INBOX|Old holding msgNNNN.txt (key=value lines) and msgNNNN.wav.
 * - Portal (<root>/api/v1/installation-register.php, profile-avatars.php): installations are
 *   kept in <root>/installations as "uuid secret" lines, and avatars are the image files in
 *   <root>/avatars/<tenant>/, listed only for a known installation secret.
 */
package uk.solbenor.android.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.MessageDigest
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class StandInServer(
    private val data: File,
    port: Int = 0,
    keystore: String = System.getProperty("standin.keystore"),
) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(tls(keystore))
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun url(path: String, host: String = "localhost") =
        if (port == 443) "https://$host/$path" else "https://$host:$port/$path"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            "/openapi.php/" in path -> extensions(exchange, File(data, path.substringBefore("/openapi.php")), path.substringAfter("/openapi.php/"))
            path.endsWith("/proxyapi.php") -> voicemail(exchange, File(data, path.removeSuffix("/proxyapi.php")))
            path.endsWith("/api/v1/installation-register.php") -> register(exchange, File(data, path.substringBefore("/api/v1/")))
            path.endsWith("/api/v1/profile-avatars.php") -> avatars(exchange, File(data, path.substringBefore("/api/v1/")))
            else -> file(exchange, File(data, path).canonicalFile)
        }
    }

    private fun file(exchange: HttpExchange, file: File) {
        if (!file.path.startsWith(data.canonicalPath)) return exchange.reply(403, "Forbidden")
        if (!authorized(exchange, file.parentFile)) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"stand-in\"")
            return exchange.reply(401, "Unauthorized")
        }
        val redirect = File(file.path + ".redirect")
        if (!file.isFile && redirect.isFile) {
            exchange.responseHeaders.add("Location", redirect.readText().trim())
            return exchange.reply(302, "Moved")
        }
        if (!file.isFile || file.name == ".credentials") return exchange.reply(404, "Not found")
        exchange.reply(200, file.readBytes())
    }

    /** The nearest .credentials file at or above folder decides; without one, anyone may read. */
    private fun authorized(exchange: HttpExchange, folder: File): Boolean {
        val credentials = generateSequence(folder) { it.parentFile.takeIf { _ -> it != data.canonicalFile } }
            .map { File(it, ".credentials") }.firstOrNull(File::isFile) ?: return true
        val expected = "Basic " + Base64.getEncoder().encodeToString(credentials.readText().trim().toByteArray())
        return exchange.requestHeaders.getFirst("Authorization") == expected
    }

    private fun keyAccepted(root: File, key: String?) = File(root, "api-key").let { it.isFile && it.readText().trim() == key }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun mailboxes(root: File, tenant: String) =
        File(root, "voicemail/$tenant").listFiles(File::isDirectory).orEmpty().map { it.name }.sorted()

    private fun extensions(exchange: HttpExchange, root: File, rest: String) {
        if (!keyAccepted(root, exchange.requestHeaders.getFirst("X-API-Key"))) return exchange.reply(401, "Invalid API key")
        val tenant = query(exchange)["tenant"].orEmpty()
        val known = mailboxes(root, tenant)
        if (rest == "extensions") {
            return exchange.json(JSONArray(known.map { JSONObject(mapOf("number" to it, "sipusername" to "$it-$tenant", "mailbox" to it)) }))
        }
        val id = rest.removePrefix("extensions/")
        if (id !in known) return exchange.reply(404, "No such extension")
        exchange.json(JSONObject(mapOf("number" to id, "mailbox" to "$id@$tenant")))
    }

    private fun voicemail(exchange: HttpExchange, root: File) {
        val query = query(exchange)
        if (!keyAccepted(root, query["key"])) return exchange.reply(401, "Invalid API key")
        if (query["reqtype"] != "VOICEMAIL") return exchange.reply(400, "Unknown request type")
        val box = File(root, "voicemail/${query["tenant"]}/${query["mailbox"]}")
        if (query["mailbox"].isNullOrBlank() || !box.isDirectory) return exchange.reply(404, "No such mailbox")
        val messages = listOf("INBOX", "Old").flatMap { folder ->
            File(box, folder).listFiles { file -> file.extension == "txt" }.orEmpty().sortedBy { it.name }.map { folder to it }
        }
        when (query["action"]) {
            "messages" -> exchange.json(JSONObject().put("messages", JSONArray(messages.map { (folder, text) ->
                val fields = text.readLines().filter { '=' in it }.associate { it.substringBefore('=').trim() to it.substringAfter('=').trim() }
                JSONObject(fields + mapOf("msgid" to text.nameWithoutExtension, "folder" to folder))
            })))
            "message" -> messages.map { it.second }.firstOrNull { it.nameWithoutExtension == query["msgid"] }
                ?.let { exchange.reply(200, File(it.parentFile, "${it.nameWithoutExtension}.wav").readBytes(), "audio/wav") }
                ?: exchange.reply(404, "No such message")
            else -> exchange.reply(400, "Unknown action")
        }
    }

    private fun installations(root: File) = File(root, "installations").takeIf(File::isFile)?.readLines()
        ?.filter { ' ' in it }?.associate { it.substringBefore(' ') to it.substringAfter(' ') }.orEmpty()

    /** Registers an installation; a known uuid must come with the secret it was registered with. */
    private fun register(exchange: HttpExchange, root: File) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val uuid = body.getString("installation_uuid")
        val secret = body.getString("installation_secret")
        val known = installations(root)[uuid]
        if (known != null && known != secret) return exchange.json(JSONObject().put("ok", false), 403)
        if (known == null) File(root, "installations").apply { parentFile.mkdirs() }.appendText("$uuid $secret\n")
        exchange.json(JSONObject().put("ok", true))
    }

    /** Lists the tenant's avatars for an installation whose secret is known. */
    private fun avatars(exchange: HttpExchange, root: File) {
        val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
        val secret = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        if (secret == null || installations(root)[body.optString("installation_uuid")] != secret) {
            return exchange.json(JSONObject().put("ok", false), 401)
        }
        val images = File(root, "avatars/${body.getString("tenant_code")}").listFiles().orEmpty().sortedBy { it.name }
        exchange.json(JSONObject().put("ok", true).put("own_extension_key", body.getString("extension_key")).put("avatars", JSONArray(images.map {
            val bytes = it.readBytes()
            JSONObject(mapOf(
                "extension_key" to it.nameWithoutExtension,
                "mime_type" to if (it.extension == "png") "image/png" else "image/jpeg",
                "image_base64" to Base64.getEncoder().encodeToString(bytes),
                "sha256" to MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { byte -> "%02x".format(byte) },
            ))
        })))
    }

    private fun HttpExchange.json(value: Any, status: Int = 200) = reply(status, value.toString().toByteArray(), "application/json")

    private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray(), "text/plain")

    private fun HttpExchange.reply(status: Int, body: ByteArray, type: String = "application/octet-stream") {
        responseHeaders.add("Content-Type", type)
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    private fun tls(keystore: String): SSLContext {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keystore).use { load(it, password) } }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        // The JDK's own TLS engine cannot start inside Robolectric, whose Conscrypt serves instead.
        return SSLContext.getInstance("TLS", "Conscrypt").apply { init(keys.keyManagers, null, null) }
    }
}
