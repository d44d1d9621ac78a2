/*
 * Carries a message that the diagnostics pass through to callers verbatim.
 */
package uk.solbenor.android

class ProvisioningFailure(val safeMessage: String) : IllegalArgumentException(safeMessage)
