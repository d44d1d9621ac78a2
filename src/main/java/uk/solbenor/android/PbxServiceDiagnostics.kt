/*
 * Builds a user-facing report for a failed service request: a coded first line chosen from the URL
 * and the error type, then TLS context on the next line.
 */
package uk.solbenor.android

import java.net.URI
import org.xml.sax.SAXException

object PbxServiceDiagnostics {
    fun failure(error: Throwable, url: String, api: Int, version: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
        // URL checks come first, so a malformed or non-HTTPS URL is reported even when the error
        // is an XML or format one.
        val prefix = when {
            uri == null || uri.host.isNullOrBlank() || uri.userInfo != null ->
                "URL_CONFIG: Invalid service URL."
            !uri.scheme.equals("https", ignoreCase = true) ->
                "HTTPS_REQUIRED: The provisioned service URL must use HTTPS."
            error is SAXException -> "XML_FORMAT: The server response is not valid directory XML."
            error is ProvisioningFailure -> error.safeMessage
            error is IllegalArgumentException -> "RESPONSE_FORMAT: Check the service configuration and response format."
            else -> ProvisioningDiagnostics.download(error)
        }
        return "$prefix\n${TlsDiagnostics.context(error, url, api, version)}"
    }
}
