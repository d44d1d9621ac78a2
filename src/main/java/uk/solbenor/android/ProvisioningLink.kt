/*
 * Validates a provisioning URL and reduces it to an origin, for example from a scanned QR code.
 * origin and sameOrigin both run validate first, so they share its rules.
 */
package uk.solbenor.android

import java.net.URI

object ProvisioningLink {
    const val INVALID = "Use a QR code containing a valid HTTPS provisioning URL, without embedded credentials or a fragment."

    fun validate(raw: String): String {
        val value = raw.trim()
        val uri = try { URI(value) } catch (_: Exception) { throw IllegalArgumentException(INVALID) }
        // Also rejects percent-encoded control characters.
        val valid = value.length in 9..8192 && value.none { it.isWhitespace() || it.isISOControl() } &&
            uri.scheme.equals("https", true) && !uri.host.isNullOrBlank() && uri.rawUserInfo == null &&
            uri.rawFragment == null && (uri.port == -1 || uri.port in 1..65535) &&
            !value.contains(Regex("%(?:0[0-9a-f]|1[0-9a-f]|7f)", RegexOption.IGNORE_CASE))
        require(valid) { INVALID }
        return "https" + value.substring(value.indexOf(':'))
    }

    fun origin(value: String): String {
        val uri = URI(validate(value))
        val port = if (uri.port == -1 || uri.port == 443) "" else ":${uri.port}"
        return "https://${uri.host.lowercase()}$port"
    }

    /**
     * Any input that fails validation gives false rather than an exception.
     */
    fun sameOrigin(first: String, second: String): Boolean = runCatching {
        origin(first) == origin(second)
    }.getOrDefault(false)
}
