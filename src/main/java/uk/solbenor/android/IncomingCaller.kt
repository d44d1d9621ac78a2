/*
 * Turns a linphone call's remote address into a caller label for display. from reads the username
 * and display name, strips control characters, drops values that look like addresses, and maps
 * anonymous or withheld callers to a fixed label.
 */
package uk.solbenor.android

import org.linphone.core.Address
import org.linphone.core.Call

data class IncomingCaller(
    val number: String,
    val name: String = ""
) {
    val notificationLabel: String get() =
        if (name.isBlank()) number else "$name · $number"
    companion object {
        fun from(call: Call?): IncomingCaller {
            val address = call?.remoteAddress
                ?: return IncomingCaller("Unknown caller")
            // A username such as one containing '@' or equal to the domain becomes empty rather
            // than being shown.
            val number = clean(address.username).takeUnless { address.containsAddress(it) }.orEmpty()
            val displayName = clean(address.displayName).takeUnless { address.containsAddress(it) }.orEmpty()
            // Checked after cleaning, so a withheld caller gets the fixed label even if a display
            // name was sent.
            if (address.domain.equals("anonymous.invalid", true) ||
                number.lowercase() in setOf("anonymous", "restricted", "withheld", "private")
            ) {
                return IncomingCaller("Number withheld")
            }
            return when {
                // The display name is kept only when it differs from the number, so the label
                // never reads "123 · 123".
                number.isNotBlank() -> IncomingCaller(number, displayName.takeUnless { it == number } ?: "")
                displayName.isNotBlank() -> IncomingCaller(displayName)
                else -> IncomingCaller("Unknown caller")
            }
        }
        private fun clean(value: String?) =
            value.orEmpty().filterNot(Char::isISOControl).trim().take(120)
        // True when the value looks like a SIP address, IP address or the address's own domain.
        private fun Address.containsAddress(value: String) =
            value.contains('@') || value.contains(':') ||
            Regex("""(?:[0-9]{1,3}\.){3}[0-9]{1,3}""").containsMatchIn(value) ||
            domain?.isNotBlank() == true && value.equals(domain, true)
    }
}
