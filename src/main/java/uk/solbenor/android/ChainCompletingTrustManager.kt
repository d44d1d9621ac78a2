/*
 * Wraps the platform X509 trust manager so that server chains are checked for one configured host,
 * with a single retry. If platform validation fails, the bundled intermediate is appended and the
 * chain checked again. This happens only if the chain's last certificate names that intermediate
 * as its issuer, the intermediate is not already in the chain, and its key verifies that
 * certificate's signature. Each way the retry can be refused or fail becomes a PbxChainFailure
 * tagged with a ChainStage. Client checks go straight to the platform manager.
 */
package uk.solbenor.android

import android.net.http.X509TrustManagerExtensions
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

internal class ChainCompletingTrustManager(
    private val system: X509TrustManager,
    private val intermediate: X509Certificate,
    private val host: String,
) : X509TrustManager {
    private val extensions = X509TrustManagerExtensions(system)

    override fun getAcceptedIssuers(): Array<X509Certificate> = system.acceptedIssuers

    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        system.checkClientTrusted(chain, authType)
    }

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        checkedChain(chain, authType)
    }

    /**
     * This overload first rejects any hostname other than the configured host, ignoring case, and
     * then returns the validated chain that X509TrustManagerExtensions builds.
     */
    fun checkServerTrusted(
        chain: Array<X509Certificate>,
        authType: String,
        hostname: String,
    ): List<X509Certificate> {
        if (!host.equals(hostname, ignoreCase = true)) {
            throw CertificateException("Unexpected TLS peer")
        }
        return checkedChain(chain, authType)
    }

    // When system validation fails, retry once with the known intermediate appended,
    // but only if the presented chain ends in a certificate signed by it.
    private fun checkedChain(chain: Array<X509Certificate>, authType: String): List<X509Certificate> {
        try {
            return extensions.checkServerTrusted(chain, authType, host)
        } catch (original: CertificateException) {
            // An empty chain has nothing to attach the intermediate to, so the original error is
            // kept and tagged EMPTY_CHAIN.
            val last = chain.lastOrNull() ?: throw PbxChainFailure(ChainStage.EMPTY_CHAIN, original)
            if (last.issuerX500Principal != intermediate.subjectX500Principal) {
                throw PbxChainFailure(ChainStage.DIFFERENT_ISSUER, original)
            }
            // If the intermediate is already in the chain, appending it again cannot change the
            // result.
            if (chain.any { it == intermediate }) {
                throw PbxChainFailure(ChainStage.INTERMEDIATE_PRESENT, original)
            }
            try {
                // The names matching alone is not enough: the intermediate's public key must
                // verify the last certificate's signature.
                last.verify(intermediate.publicKey)
            } catch (_: Exception) {
                throw PbxChainFailure(ChainStage.ISSUER_SIGNATURE, original)
            }
            try {
                // chain + intermediate builds a new array, leaving the presented chain untouched.
                // On failure the retry's exception is reported, not the first one.
                return extensions.checkServerTrusted(chain + intermediate, authType, host)
            } catch (repair: CertificateException) {
                throw PbxChainFailure(ChainStage.COMPLETED_CHAIN, repair)
            }
        }
    }
}
