/*
 * Drives MainActivity under Robolectric by clicking on-screen labels and checks three settings
 * paths: the do-not-disturb toggle dialling the codes from a signed-in profile, the incoming-call
 * setup guide opened from Settings, and a manual update check. Each test waits for posted work
 * with settle before it asserts.
 */
package uk.solbenor.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class SettingsTest {
    @Test
    fun dndDialsTheProvisionedCodes() {
        // Each code is registered as a SIP user, so dialling a code rings that far end and shows
        // which one was called.
        val enable = FarEnd("*78")
        val disable = FarEnd("*79")
        signIn("200", mapOf("solbenor_dnd.enabled" to "1", "solbenor_dnd.enable_code" to "*78", "solbenor_dnd.disable_code" to "*79"))
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.click("DND off · turn on")
        enable.await(Call.State.IncomingReceived)
        // Ending the first call and waiting for app.phone.call to clear frees the phone before the
        // toggle is pressed again.
        enable.call!!.terminate()
        settle { app.phone.call == null }
        screen.click("DND on · turn off")
        disable.await(Call.State.IncomingReceived)
        assertEquals(false, app.phone.dndRequested)
    }

    @Test
    fun callSetupGuideOpensFromSettingsAndContinueMarksItShown() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drains the intent a first launch starts, so the next read sees only the one Settings
        // starts.
        shadowOf(screen).nextStartedActivity
        screen.click("Settings")
        screen.click("Incoming call setup")
        val guide = Robolectric.buildActivity(CallSetupActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        // The guide may offer this button on several pages, so it is pressed until it is gone.
        while ("Not now · continue" in guide.screenText()) guide.click("Not now · continue")
        guide.click("Continue to Soft-Switch")
        assertTrue(guide.isFinishing)
        assertTrue(app.getSharedPreferences("call_setup", 0).getBoolean("shown", false))
        // With the shown flag set, a fresh MainActivity must start nothing.
        Robolectric.buildActivity(MainActivity::class.java).setup().get().let { assertEquals(null, shadowOf(it).nextStartedActivity) }
    }

    @Test
    fun checkNowRunsAnUpdateCheck() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle { !AppUpdates.running }
        screen.click("Settings")
        // A blank status means the last assertion passes only if Check now writes a new one.
        AppUpdates.status = ""
        screen.click("Check now")
        settle { !AppUpdates.running && AppUpdates.status in screen.screenText() }
        assertTrue(AppUpdates.status.isNotBlank())
    }
}
