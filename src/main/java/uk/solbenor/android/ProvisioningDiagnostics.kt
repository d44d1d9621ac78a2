/*
 * Turns provisioning errors and HTTP statuses into user-facing messages for the download, XML and
 * account-setup stages. A ProvisioningFailure's own message always passes through unchanged. Other
 * errors map to fixed stage-specific text. TLS errors recognised by TlsDiagnostics take priority
 * in the download messages.
 */
package uk.solbenor.android

import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object ProvisioningDiagnostics {
    /**
     * Branch order matters here. UnknownHostException and SocketTimeoutException are both
     * IOException subclasses, so they must be tested before the general IOException case, or they
     * would get the generic network message.
     */
    fun download(error: Throwable): String {
        TlsDiagnostics.describe(error)?.let { return "Download failed: $it" }
        if (error is ProvisioningFailure) return error.safeMessage
        return when (error) {
            is UnknownHostException ->
                "Download failed: the server name could not be resolved."
            is SocketTimeoutException ->
                "Download failed: the server connection timed out."
            is IOException ->
                "Download failed: network connection interrupted or unavailable."
            else -> "Download failed: unable to request the provisioning document."
        }
    }

    /**
     * The extra TLS context block is appended only when describe recognises the error. Any other
     * error yields exactly the same text as the single-argument overload.
     */
    fun download(error: Throwable, url: String, api: Int, version: String): String {
        val message = download(error)
        val context = if (TlsDiagnostics.describe(error) == null) {
            ""
        } else {
            "\n\n${TlsDiagnostics.context(error, url, api, version)}"
        }
        return message + context
    }

    fun xml(error: Throwable): String =
        (error as? ProvisioningFailure)?.safeMessage
            ?: "XML failed: the response is not valid provisioning XML. Check XML escaping and document format."

    fun apply(error: Throwable): String =
        (error as? ProvisioningFailure)?.safeMessage
            ?: "Account setup failed: the SIP SDK could not configure the account."

    /**
     * The return type Nothing means this always throws. For example, 302 gives the redirect text,
     * 403 gives the access-refused text, and 500 gives the generic text. 401 and 403 are matched
     * before the range, although they lie outside it anyway.
     */
    fun http(status: Int): Nothing = throw ProvisioningFailure(
        when (status) {
            401, 403 -> "Download failed: HTTP $status. The server refused access; check whether HTTP authentication is required."
            in 300..399 -> "Download failed: HTTP $status redirect. Use the final HTTPS provisioning endpoint."
            else -> "Download failed: HTTP $status returned by the server."
        },
    )
}
