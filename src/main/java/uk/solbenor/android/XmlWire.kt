/*
 * Turns XML strings into app data: a flat key map for provisioning, a name-sorted contact list for
 * the directory, and a one-phrase status for dialog presence documents. All three pass through
 * document, which caps the size, rejects DTD and entity markup, strips a leading byte-order mark
 * and throws on any parser error. provisioning and directory walk element lists matched in any
 * namespace. dialogStatus reduces the text of every state element to one label.
 */
package uk.solbenor.android

import java.io.StringReader
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element
import org.xml.sax.InputSource
import org.xml.sax.SAXParseException
import org.xml.sax.helpers.DefaultHandler

/** Bounded local XML decoding for provisioning, directory, and dialog documents. */
object XmlWire {
    internal fun document(xml: String): Element {
        // Local, bounded XML decoding. DTDs and entity declarations are refused; this is
        // not a general XML channel.
        require(xml.length <= 2_000_000) { "XML document is too large" }
        require(!xml.contains("<!DOCTYPE", ignoreCase = true) &&
            !xml.contains("<!ENTITY", ignoreCase = true)) { "DTD is not supported" }
        val builderFactory = DocumentBuilderFactory.newInstance()
        builderFactory.isNamespaceAware = true
        builderFactory.isExpandEntityReferences = false
        val builder = builderFactory.newDocumentBuilder()
        // Rethrowing from both callbacks makes recoverable validity errors abort parsing too, so a
        // partial tree is never returned.
        builder.setErrorHandler(object : DefaultHandler() {
            override fun error(exception: SAXParseException) { throw exception }
            override fun fatalError(exception: SAXParseException) { throw exception }
        })
        return builder.parse(InputSource(StringReader(xml.removePrefix("\uFEFF")))).documentElement
    }

    fun provisioning(xml: String): Map<String, String> {
        val root = document(xml)
        // Checking tagName as well covers a root whose localName is absent.
        if (root.localName != "config" && root.tagName != "config") {
            throw ProvisioningFailure(
                "XML failed: expected a Linphone config document, not a web page or another format."
            )
        }
        val values = mutableMapOf<String, String>()
        val omittedSections = mutableSetOf<String>()
        val sections = root.getElementsByTagNameNS("*", "section")
        for (sectionIndex in 0 until sections.length) {
            val section = sections.item(sectionIndex) as Element
            val entries = section.getElementsByTagNameNS("*", "entry")
            for (entryIndex in 0 until entries.length) {
                val entry = entries.item(entryIndex) as Element
                // Section and entry names are joined, so section proxy_0 and entry reg_identity
                // give proxy_0.reg_identity.
                val key = "${section.getAttribute("name")}.${entry.getAttribute("name")}"
                if (key !in ProvisioningFields.supportedKeys || key.startsWith("android.")) continue
                val raw = entry.textContent
                // Text containing {{ or {$ is an unfilled placeholder. In the licensing or DND
                // sections it marks the whole section for removal. Anywhere else it rejects the
                // profile.
                if ("{{" in raw || "{$" in raw) {
                    if (key.startsWith("solbenor_licensing.") ||
                        key.startsWith("solbenor_dnd.")) {
                        omittedSections += key.substringBefore('.')
                        continue
                    }
                    throw ProvisioningFailure("Profile failed: unresolved template value in $key.")
                }
                values[key] = if (key in setOf("auth_info_0.passwd", "solbenor_cti.api_key")) {
                    raw // Preserve opaque secret characters.
                } else raw.trim()
            }
        }
        // This runs after the loop so that entries of an omitted section read before its
        // placeholder also go.
        values.keys.removeAll { it.substringBefore('.') in omittedSections }
        // The value must be present and non-empty. The password is untrimmed, so whitespace alone
        // counts as present.
        for (required in listOf("proxy_0.reg_identity", "proxy_0.reg_proxy", "auth_info_0.passwd")) {
            if (values[required].isNullOrEmpty()) {
                throw ProvisioningFailure("Profile failed: missing required field $required.")
            }
        }
        return values
    }

    fun directory(xml: String): List<DirectoryPerson> {
        require(xml.length <= 2_000_000) { "XML document is too large" }
        require(!xml.contains("<!DOCTYPE", ignoreCase = true) &&
            !xml.contains("<!ENTITY", ignoreCase = true)) { "DTD is not supported" }
        // Text before an XML declaration is cut off. A declaration at index 0, or none at all,
        // leaves the string as it is.
        val start = xml.indexOf("<?xml")
        val body = if (start > 0) xml.substring(start) else xml
        val entries = document(body).getElementsByTagNameNS("*", "DirectoryEntry")
        // The count covers DirectoryEntry elements anywhere in the tree, nested ones included.
        require(entries.length <= 2_000) { "Directory exceeds 2,000 entries" }
        return (0 until entries.length).mapNotNull { entryIndex ->
            val entry = entries.item(entryIndex) as Element
            var name = ""
            val numbers = mutableListOf<String>()
            // Only direct child elements are read. A later name replaces an earlier one, and each
            // non-blank telephone is appended.
            for (fieldIndex in 0 until entry.childNodes.length) {
                val field = entry.childNodes.item(fieldIndex) as? Element ?: continue
                when ((field.localName ?: field.tagName).lowercase()) {
                    "name" -> name = field.textContent.trim()
                    "telephone" -> field.textContent.trim()
                        .takeIf(String::isNotEmpty)?.let(numbers::add)
                }
            }
            // Entries without a name or a number are dropped. Duplicate numbers collapse and keep
            // first-seen order.
            if (name.isBlank() || numbers.isEmpty()) null else DirectoryPerson(name, numbers.distinct())
        }.sortedBy { it.name.lowercase() }
    }

    fun dialogStatus(xml: String): String {
        val root = document(xml)
        require(root.localName == "dialog-info") { "Unexpected presence document" }
        val elements = root.getElementsByTagNameNS("*", "state")
        val states = (0 until elements.length).map { elements.item(it).textContent.trim() }
        // Any confirmed state wins, then early, trying or proceeding. A full document reads
        // Available, as does one whose states are all terminated. Otherwise the result is Unknown.
        return when {
            "confirmed" in states -> "On a call"
            states.any { it == "early" || it == "trying" || it == "proceeding" } -> "Ringing"
            root.getAttribute("state") == "full" -> "Available"
            states.isNotEmpty() && states.all { it == "terminated" } -> "Available"
            else -> "Unknown"
        }
    }
}
