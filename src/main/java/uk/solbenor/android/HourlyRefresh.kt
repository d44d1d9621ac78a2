/*
 * Allows a refresh at most once per hour and stores the claim time through read and write. A zero
 * value or a clock set backwards allows an immediate claim.
 */
package uk.solbenor.android

class HourlyRefresh(
    private val read: () -> Long,
    private val write: (Long) -> Unit
) {
    fun claim(now: Long, configured: Boolean, blocked: Boolean): Boolean {
        if (!configured || blocked) return false
        val last = read()
        if (last == 0L || now < last || now - last >= INTERVAL) { write(now); return true }
        return false
    }

    fun defer() = write(0L)

    companion object { const val INTERVAL = 3_600_000L }
}
