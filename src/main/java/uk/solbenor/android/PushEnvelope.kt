/*
 * Derives per-account push keys and checks incoming-call push payloads against them. It also
 * builds the FCM contact parameters that the SIP registration carries.
 */
package uk.solbenor.android

import java.security.MessageDigest

object PushEnvelope {
    fun accountKey(username: String, domain: String): String = MessageDigest
        .getInstance("SHA-256")
        .digest("$username@${domain.lowercase()}".toByteArray(Charsets.UTF_8))
        .joinToString("") { "%02x".format(it) }

    fun valid(data: Map<String, String>, account: String, now: Long): Boolean {
        // A missing or non-numeric sent_at rejects the push.
        val sentAt = data["sent_at"]?.toLongOrNull() ?: return false
        // Accepts a push sent at most 30 units ago and at most 5 units ahead of now.
        return data["type"] == "incoming_call" && account.isNotBlank() &&
            data["account_key"] == account &&
            data["wake_id"]?.matches(Regex("[a-f0-9]{32}")) == true &&
            sentAt > 0 && sentAt <= now + 5 && sentAt >= now - 30
    }

    /**
     * Each require throws IllegalArgumentException on a mismatch. The account must be in the
     * 64-hex format that accountKey produces.
     */
    fun contact(token: String, sender: String, account: String): String {
        require(token.matches(Regex("[A-Za-z0-9_:-]{20,4096}")))
        require(sender.matches(Regex("[0-9]{1,30}")))
        require(account.matches(Regex("[a-f0-9]{64}")))
        return "pn-provider=fcm;pn-param=$sender;pn-prid=$token;ss-account=$account"
    }
}
