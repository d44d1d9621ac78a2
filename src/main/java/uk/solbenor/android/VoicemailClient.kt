/*
 * Finds the voicemail mailbox for a SIP account through a PBX web API, then downloads that
 * mailbox's message list and turns it into VoiceMessage items. load drives the flow:
 * resolveMailbox queries the extension list and extension detail on openapi.php, then action
 * builds the proxyapi.php query used for the download. stage names the last step begun. fetch can
 * be replaced; the default reads the response bytes as UTF-8. Once mailbox is set, later loads
 * skip the lookup.
 */
package uk.solbenor.android

import java.net.URI
import java.net.URLEncoder
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

class VoicemailClient(
    private val profile: Map<String, String>,
    private val username: String,
    private var mailbox: String,
    private val fetch: (String, Map<String, String>) -> String = { url, headers ->
        HttpsXml.bytes(url, headers = headers).toString(Charsets.UTF_8)
    }
) {
    var stage = "Mailbox lookup"
        private set

    private fun encode(value: String) =
        URLEncoder.encode(value, "UTF-8")

    private fun base(proxy: Boolean): String {
        val api = (profile["solbenor_cti.api_url"] ?: "")
            .trim()
            .replace(Regex("/dial/?$", RegexOption.IGNORE_CASE), "")
            .trimEnd('/')
        val parsed = URI(api)
        require(parsed.scheme == "https" &&
            parsed.rawQuery == null && parsed.userInfo == null && parsed.fragment == null) {
            "PBX API requires a plain HTTPS endpoint"
        }
        val root = api.replace(Regex("/(openapi|proxyapi)\\.php$", RegexOption.IGNORE_CASE), "")
        return root + if (proxy) "/proxyapi.php" else "/openapi.php"
    }

    // Parameters keep insertion order, with msgid last and only when given. Each name and value is
    // form-encoded, so spaces become "+". The mailbox must already be known, either from the
    // constructor or from load.
    fun action(name: String, id: String = ""): String {
        check(mailbox.isNotBlank()) { "No voicemail mailbox has been identified" }
        val parameters = linkedMapOf(
            "key" to (profile["solbenor_cti.api_key"] ?: ""),
            "reqtype" to "VOICEMAIL", "tenant" to (profile["solbenor_cti.tenant"] ?: ""),
            "mailbox" to mailbox, "action" to name
        ).apply { if (id.isNotBlank()) put("msgid", id) }
        return base(true) + "?" + parameters.map { "${encode(it.key)}=${encode(it.value)}" }
            .joinToString("&")
    }

    private fun json(url: String): Any =
        JSONTokener(fetch(url, mapOf("X-API-Key" to (profile["solbenor_cti.api_key"] ?: ""),
            "Accept" to "application/json"))).nextValue()

    // A nested object that yields no list throws at once, so later keys are not tried.
    private fun array(data: Any): JSONArray = when (data) {
        is JSONArray -> data
        is JSONObject -> listOf("messages", "data", "rows", "result").firstNotNullOfOrNull {
            when (val value = data.opt(it)) {
                is JSONArray -> value
                is JSONObject -> array(value)
                else -> null
            }
        } ?: throw IllegalStateException("Unsupported PBX response")
        else -> throw IllegalStateException("Unsupported PBX response")
    }

    // First non-null, non-blank trimmed value among the given keys, or "" if none.
    private fun JSONObject.first(vararg names: String): String =
        names.firstNotNullOfOrNull {
            // Without the isNull check, a JSON null would come back from optString as the text
            // "null".
            if (isNull(it)) null else optString(it).trim().takeIf(String::isNotBlank)
        }.orEmpty()

    private fun resolveMailbox(): String {
        if (mailbox.isNotEmpty()) return mailbox
        val extensions = array(json(base(false) + "/extensions?tenant=" +
            encode(profile["solbenor_cti.tenant"].orEmpty())))
        // With tenant "acme", username "201-acme" also matches as "201".
        val usernameWithoutTenant = username.removeSuffix("-${profile["solbenor_cti.tenant"].orEmpty()}")
        val matches = (0 until extensions.length()).mapNotNull(extensions::optJSONObject)
            .filter { it.first("sipusername", "username", "ps_auth_username", "number", "name") in
                listOf(username, usernameWithoutTenant) }
        // Zero matches throw, and so do several.
        require(matches.size == 1) { "No unique PBX extension matched this SIP account" }
        val extension = matches.first().first("id", "number")
        require(extension.isNotBlank()) { "PBX extension has no identifier" }
        stage = "Mailbox detail"
        val detail = json(base(false) + "/extensions/${encode(extension)}?tenant=" +
            encode(profile["solbenor_cti.tenant"].orEmpty())) as? JSONObject
            ?: throw IllegalStateException("Unsupported PBX extension detail")
        // A value such as "201@default" becomes "201". A comma-separated value names several
        // mailboxes and is rejected.
        val value = detail.first("mailbox", "ex_mailbox", "mailboxes").substringBefore('@')
        require(value.isNotBlank() && ',' !in value) { "No unique voicemail mailbox is configured" }
        return value
    }

    private fun parseMessages(payload: String): List<VoiceMessage> {
        // Leading whitespace is ignored when deciding between JSON and the tab-separated table.
        val data = if (payload.trimStart().startsWith("{") || payload.trimStart().startsWith("[")) {
            array(JSONTokener(payload).nextValue())
        } else {
            // Plain-text table, tab-separated: the first line names the columns, the rest are rows.
            val lines = payload.trim().lines().filter(String::isNotBlank)
            require(lines.isNotEmpty()) { "Empty PBX response" }
            val header = lines.first().split('\t').map { it.trim().lowercase(Locale.ROOT) }
            require("msgid" in header && "callerid" in header) {
                "Unsupported voicemail response"
            }
            JSONArray().apply {
                lines.drop(1).forEach { line ->
                    val fields = line.split('\t')
                    // Rows with fewer fields than the header are dropped. Extra fields are cut off
                    // by zip.
                    if (fields.size >= header.size) put(JSONObject(header.zip(fields).toMap()))
                }
            }
        }
        return (0 until data.length()).mapNotNull { index -> data.optJSONObject(index) }.mapNotNull { item ->
            val id = item.first("msgid", "message_id", "", "uniqueid")
            // Items without an id are skipped.
            if (id.isBlank()) return@mapNotNull null
            val name = item.first("calleridname", "caller_name", "name")
            val number = item.first("calleridnum", "caller_number", "caller", "", "origmailbox")
            // If both name and number are blank, the caller falls back to callerid, then to
            // "Unknown caller".
            VoiceMessage(id,
                (listOf(name, number).filter(String::isNotBlank).joinToString("")
                    .ifBlank { item.first("callerid").ifBlank { "Unknown caller" } }),
                item.first("origtime", "timestamp", "date", "created_at", "received", "time"),
                item.first("duration", "duration_seconds", "length").toIntOrNull()?.coerceAtLeast(0) ?: 0,
                item.optBoolean("read") || item.optBoolean("is_read") || item.first("status", "folder")
                    .lowercase(Locale.ROOT) in listOf("old", "read"))
        }
    }

    fun load(): Pair<String, List<VoiceMessage>> {
        // Storing the result lets action and any later load reuse the mailbox without another
        // lookup.
        mailbox = resolveMailbox()
        stage = "Message download"
        // Only Accept is sent here, because the API key already travels in the query string.
        val payload = fetch(action("messages"), mapOf("Accept" to "application/json"))
        stage = "Message format"
        return mailbox to parseMessages(payload)
    }
}
