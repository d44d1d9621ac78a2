/*
 * Downloads an XML body over HTTPS with size and time limits. bytes checks the URL and applies
 * PbxTls before read sends the request, and fetch decodes the bytes as UTF-8.
 */
package uk.solbenor.android

import java.io.ByteArrayOutputStream
import java.net.URL

import javax.net.ssl.HttpsURLConnection

object HttpsXml {
    fun fetch(value: String, headers: Map<String, String> = emptyMap()): String =
        String(bytes(value, 2_000_000, headers), Charsets.UTF_8)
    fun bytes(value: String, limit: Int = 2_000_000, headers: Map<String, String> = emptyMap()): ByteArray {
        val url = URL(value)
        // Only https URLs with no user-info part pass. Anything else throws
        // IllegalArgumentException before a connection is opened.
        require(url.protocol == "https" && url.userInfo == null) {
            "Use an HTTPS URL without embedded credentials"
        }
        val connection = url.openConnection() as HttpsURLConnection
        PbxTls.configure(connection)
        return read(connection, limit, headers)
    }

    internal fun read(connection: HttpsURLConnection, limit: Int, headers: Map<String, String>): ByteArray {
        // Redirects are not followed, so a 3xx status reaches the status check instead of being
        // fetched from another location.
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("Accept", "application/xml, text/xml")
        headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
        try {
            val status = connection.responseCode
            if (status != HttpsURLConnection.HTTP_OK) ProvisioningDiagnostics.http(status)
            return connection.inputStream.use { input ->
                ByteArrayOutputStream().also { output ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // The size is checked before each write. With the default of 2,000,000
                        // bytes, the download fails as soon as the running total would pass the
                        // limit, instead of after the whole body has been buffered.
                        if (output.size() + count > limit) {
                            throw ProvisioningFailure("Download failed: response exceeds the supported size limit.")
                        }
                        output.write(buffer, 0, count)
                    }
                }.toByteArray()
            }
        } finally {
            // The connection is closed on every path, including the size-limit failure.
            connection.disconnect()
        }
    }
}
