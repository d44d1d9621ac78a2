/*
 * Abstracts persistence of a flat string-to-string profile map that can be loaded, saved and
 * cleared.
 */
package uk.solbenor.android

interface ProfileStore {
    fun load(): Map<String, String>
    fun save(values: Map<String, String>)
    fun clear()
}
