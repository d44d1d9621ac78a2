/*
 * Lists the check at which chain completion failed, in the order they run.
 */
package uk.solbenor.android

enum class ChainStage {
    EMPTY_CHAIN,
    DIFFERENT_ISSUER,
    INTERMEDIATE_PRESENT,
    ISSUER_SIGNATURE,
    COMPLETED_CHAIN,
}
