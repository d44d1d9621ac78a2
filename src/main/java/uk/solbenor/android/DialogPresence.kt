/*
 * Turns dialog-info XML documents into a call-status label: Unknown, On a call, Ringing or
 * Available. A full document replaces the known dialogs. A partial document is applied only when
 * it carries exactly the next version; otherwise the state becomes unsynchronized and stays
 * Unknown until the next full document arrives.
 */
package uk.solbenor.android

import org.w3c.dom.Element

class DialogPresence {
    private var synchronized = false
    private var version: Long? = null
    private val dialogs = mutableMapOf<String, String>()
    private fun status(): String = if (!synchronized) "Unknown" else when {
        dialogs.values.any { it == "confirmed" } -> "On a call"
        dialogs.values.any { it in listOf("early", "trying", "proceeding") } -> "Ringing"
        // An empty map passes all(), so a synchronized full document with no dialogs reports
        // Available.
        dialogs.values.all { it == "terminated" } -> "Available"
        else -> "Unknown"
    }
    fun update(xml: String): String {
        val root = XmlWire.document(xml)
        require(root.localName == "dialog-info") { "Unexpected presence document" }
        val incoming = root.getAttribute("version").toLongOrNull()
        // Old or repeated versions change nothing. For example, with version 5 held, an incoming 5
        // or 4 just returns the current label.
        if (version != null && incoming != null && incoming <= version!!) return status()
        // Partial updates only apply on top of a synchronized state with the directly following version.
        if (root.getAttribute("state") == "full") {
            dialogs.clear(); synchronized = true
        } else if (!synchronized || incoming == null || version == null || incoming != version!! + 1) {
            dialogs.clear(); synchronized = false; version = incoming; return "Unknown"
        }
        val nodes = root.getElementsByTagNameNS("*", "dialog")
        for (index in 0 until nodes.length) {
            val dialog = nodes.item(index) as Element
            val id = dialog.getAttribute("id")
            // A dialog without an id cannot be tracked, so the whole state falls back to
            // unsynchronized and reports Unknown.
            if (id.isBlank()) {
                synchronized = false
                continue
            }
            val state = dialog.getElementsByTagNameNS("*", "state").item(0)?.textContent?.trim() ?: continue
            if (state == "terminated") dialogs.remove(id) else dialogs[id] = state
        }
        version = incoming
        return status()
    }
}
