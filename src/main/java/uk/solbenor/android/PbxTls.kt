/*
 * Supplies HTTPS connections to the PBX hosts with socket factories whose trust manager starts
 * from the platform's default trust and adds a bundled intermediate certificate. configure checks
 * PbxTlsPolicy, then swaps in a per-host factory that is built once and cached.
 */
package uk.solbenor.android

import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

object PbxTls {
    const val HOST = "pbx-a.example"

    /**
     * Loaded from the classpath on first use; a missing resource fails with IllegalStateException
     * from checkNotNull.
     */
    val intermediate: X509Certificate by lazy {
        checkNotNull(PbxTls::class.java.getResourceAsStream("/tls/rapidssl_tls_rsa_ca_g1.pem")).use {
            CertificateFactory.getInstance("X.509").generateCertificate(it) as X509Certificate
        }
    }

    private val factories = mutableMapOf<String, SSLSocketFactory>()

    fun configure(connection: HttpsURLConnection) {
        val host = connection.url.host
        // Connections to other hosts or ports keep their default socket factory; port -1 means the
        // URL gave no port.
        if (applies(host, connection.url.port)) {
            connection.sslSocketFactory = socketFactoryFor(host)
        }
    }

    fun applies(host: String, port: Int) = PbxTlsPolicy.applies(host, port)

    fun systemTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null keystore makes the factory use the platform's default trusted CAs.
        factory.init(null as KeyStore?)
        return factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    fun getSocketFactory(): SSLSocketFactory = socketFactoryFor(HOST)

    // One cached factory per host, whose trust manager completes the chain with the bundled intermediate.
    fun socketFactoryFor(host: String): SSLSocketFactory {
        // Callers outside the policy get IllegalArgumentException instead of a factory.
        require(applies(host, 443)) { "Unsupported chain-helper host" }
        val normalized = host.lowercase()
        return synchronized(factories) {
            // Keyed by the lower-cased host, so different casings share one factory; the lock
            // makes sure each factory is created only once across threads.
            factories.getOrPut(normalized) {
                val context = SSLContext.getInstance("TLS")
                context.init(null, arrayOf(ChainCompletingTrustManager(systemTrustManager(), intermediate, normalized)), null)
                context.socketFactory
            }
        }
    }
}
