/*
 * Limits the custom TLS setup to the listed hosts, case-insensitively, on port 443 or an
 * unspecified port.
 */
package uk.solbenor.android

object PbxTlsPolicy {
    val hosts = setOf(PbxTls.HOST, "pbx-b.example")
    fun applies(host: String, port: Int) =
        host.lowercase() in hosts && port in listOf(-1, 443)
}
