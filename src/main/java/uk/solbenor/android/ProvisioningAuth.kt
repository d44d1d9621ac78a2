/*
 * Builds the HTTP Basic Authorization header for a provisioning request. It returns an empty map
 * instead when no user is configured or when the request target is not on the same HTTPS origin as
 * the configured source.
 */
package uk.solbenor.android

import android.util.Base64
import java.net.URI

object ProvisioningAuth {
    fun headers(
        target: String,
        source: String,
        user: String,
        password: String,
    ): Map<String, String> {
        if (user.isBlank()) return emptyMap()
        val destination = URI(target)
        val reference = URI(source)
        // Credentials are only sent back to the same HTTPS origin they were configured for.
        val sameOrigin = destination.scheme == "https" &&
            reference.scheme == "https" &&
            destination.host.equals(reference.host, true) &&
            port(destination) == port(reference)
        if (!sameOrigin) return emptyMap()
        // A colon cannot appear in a Basic user-id because the first colon separates user from
        // password. This check runs only after the origin check, so it can throw only for
        // same-origin requests.
        require(':' !in user && '\n' !in user && '\n' !in password) { "Invalid provisioning credentials" }
        val encoded = Base64.encodeToString(
            "$user:$password".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP,
        )
        return mapOf("Authorization" to "Basic $encoded")
    }

    private fun port(uri: URI): Int = if (uri.port == -1) 443 else uri.port
}
