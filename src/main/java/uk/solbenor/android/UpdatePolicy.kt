package uk.solbenor.android

import java.net.URI

/**
 * Checks on update metadata and URLs. Each check throws IllegalStateException with a text that is
 * shown as the update status.
 */
object UpdatePolicy {
    /** Only an absolute HTTPS URL with a host and no user info or fragment passes. */
    fun downloadUrl(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
        check(uri != null && uri.scheme == "https" && !uri.host.isNullOrBlank() && uri.userInfo == null && uri.fragment == null) {
            "The update download address is not a secure HTTPS link."
        }
        return url
    }

    fun metadata(code: Long, version: String, size: Long, sha256: String, minSdk: Int) {
        check(code > 0 && version.isNotBlank() && size > 0 && sha256.matches(Regex("[a-f0-9]{64}")) && minSdk > 0) {
            "The update information is incomplete."
        }
    }
}
