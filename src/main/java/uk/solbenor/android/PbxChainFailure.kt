/*
 * Certificate error that records the ChainStage where chain validation failed and wraps the
 * original.
 */
package uk.solbenor.android

import java.security.cert.CertificateException

class PbxChainFailure(val stage: ChainStage, cause: CertificateException) :
    CertificateException("PBX chain validation failed", cause)
