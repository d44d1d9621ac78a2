package uk.solbenor.android

import java.net.URI
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * Explains TLS failures found anywhere in an error's cause chain.
 */
object TlsDiagnostics {
    private fun causes(error: Throwable) = generateSequence(error) { it.cause }.toList()

    /** The TLS failure text, or null when the error has no TLS cause. */
    fun describe(error: Throwable): String? {
        val causes = causes(error)
        causes.firstNotNullOfOrNull { it as? PbxChainFailure }?.let {
            return "the PBX certificate chain could not be completed (${it.stage})."
        }
        return when {
            causes.any { it is SSLPeerUnverifiedException } -> "the server certificate does not match the server name."
            causes.any { it is CertificateException } -> "the server certificate is not trusted."
            causes.any { it is SSLException } -> "the secure connection (TLS) could not be established."
            else -> null
        }
    }

    /** One line naming the host, whether the PBX chain helper applies, the chain stage, Android API and app version. */
    fun context(error: Throwable, url: String, api: Int, version: String): String {
        val uri = runCatching { URI(url) }.getOrNull()
        val host = uri?.host.orEmpty()
        val helper = if (host.isNotBlank() && PbxTls.applies(host, uri?.port ?: -1)) "on" else "off"
        val stage = causes(error).firstNotNullOfOrNull { it as? PbxChainFailure }?.stage ?: "none"
        return "TLS context: host ${host.ifBlank { "unknown" }}, chain helper $helper, chain stage $stage, Android API $api, app $version"
    }
}
