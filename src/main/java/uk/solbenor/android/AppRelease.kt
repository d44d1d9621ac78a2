/*
 * Holds one app release's version, download location, size, checksum, minimum SDK and notes.
 */
package uk.solbenor.android

data class AppRelease(
    val code: Long,
    val version: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val minSdk: Int,
    val releaseNotes: String,
)
