/*
 * Stand-in for the PBX, portal and update servers: a small HTTPS server (the JDK's own) on this
 * machine that serves a data folder. Files are served as they are; a folder holding a
 * ".credentials" file (user:password) asks for that Basic authentication for everything below it.
 */
package uk.solbenor.android.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class StandInServer(private val data: File, port: Int = 0) : AutoCloseable {
    private val server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port: Int get() = server.address.port

    init {
        server.httpsConfigurator = HttpsConfigurator(tls())
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun url(path: String, host: String = "localhost") =
        if (port == 443) "https://$host/$path" else "https://$host:$port/$path"

    override fun close() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val file = File(data, exchange.requestURI.path).canonicalFile
        if (!file.path.startsWith(data.canonicalPath)) return exchange.reply(403, "Forbidden")
        if (!authorized(exchange, file.parentFile)) {
            exchange.responseHeaders.add("WWW-Authenticate", "Basic realm=\"stand-in\"")
            return exchange.reply(401, "Unauthorized")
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

    private fun HttpExchange.reply(status: Int, body: String) = reply(status, body.toByteArray())

    private fun HttpExchange.reply(status: Int, body: ByteArray) {
        sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }

    private fun tls(): SSLContext {
        val password = "changeit".toCharArray()
        val store = KeyStore.getInstance("PKCS12").apply {
            FileInputStream(System.getProperty("standin.keystore")).use { load(it, password) }
        }
        val keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(store, password) }
        return SSLContext.getInstance("TLS", "Conscrypt").apply { init(keys.keyManagers, null, null) }
    }
}
