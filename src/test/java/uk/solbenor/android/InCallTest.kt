/*
 * Drives in-call controls through the main screen against simulated far ends, and every test
 * starts from one answered call set up before it. The setup signs in as 200, dials 201 from the
 * screen, has 201 accept, and then waits until the local call is streaming media. The transfer and
 * conference tests share one helper that dials 202 from a chosen button. After that helper, those
 * tests differ only in what they do with the consultation.
 */
package uk.solbenor.android

import android.Manifest
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class InCallTest {
    private lateinit var far: FarEnd
    private lateinit var screen: MainActivity

    @Before
    fun inCall() {
        signIn("200")
        far = FarEnd("201")
        screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.type("Number, extension or SIP address", "201")
        screen.click("Call")
        far.await(Call.State.IncomingReceived)
        far.call!!.accept()
        // Waits until the local call is streaming, so no test starts on a call that is still being
        // set up.
        settle { app.phone.call?.state == Call.State.StreamsRunning }
    }

    /** Starts a consultation call to 202 through the destination dialog; the far end answers it unless told not to. */
    private fun consult(action: String, target: FarEnd, answer: Boolean = true) {
        screen.click(action)
        enterDestination("202")
        target.await(Call.State.IncomingReceived)
        // With answer false the target is left ringing, so a test can cancel the consultation
        // before it is answered.
        if (!answer) return
        target.call!!.accept()
        // Completion is offered only once the consultation is up, so callers wait for
        // canCompleteConsultation rather than for a call state.
        settle { app.phone.canCompleteConsultation }
    }

    @Test
    fun muteHoldKeypadAndAudioRoute() {
        screen.click("Mute")
        assertFalse(app.phone.core.isMicEnabled)
        screen.click("Unmute")
        assertTrue(app.phone.core.isMicEnabled)
        screen.click("Hold")
        // Hold is checked from the far end's side: its call must become PausedByRemote.
        far.await(Call.State.PausedByRemote)
        screen.click("Resume")
        far.await(Call.State.StreamsRunning)
        screen.click("Keypad")
        screen.click("5")
        screen.click("#")
        // Keypad digits reach the far end in the order pressed, so the collected tones read 5 then
        // #.
        settle { far.tones.toString() == "5#" }

        screen.click("Audio")
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, request.requestedPermissions.single())
        // The Bluetooth permission is denied, yet a route dialog still opens, and its item at
        // index 1 must route the call to the speaker.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(latestDialog()).clickOnItem(1)
        assertEquals(AudioDevice.Type.Speaker, app.phone.call?.outputAudioDevice?.type)
    }

    @Test
    fun blindTransferHandsTheCallerToTheTarget() {
        val target = FarEnd("202")
        screen.click("Blind transfer")
        enterDestination("202")
        target.await(Call.State.IncomingReceived)
        assertEquals("sip:201@pbx.test", target.call!!.remoteAddress.asStringUriOnly())
        // The target sees 201 as its caller, and the local call ends.
        settle { app.phone.call == null }
    }

    @Test
    fun attendedTransferConsultsCancelsAndCompletes() {
        val target = FarEnd("202")
        consult("Attended transfer", target, answer = false)
        // Dialling the consultation holds the original call, so 201 already sees PausedByRemote
        // while 202 is still ringing.
        assertEquals(Call.State.PausedByRemote, far.call!!.state)
        screen.click("Cancel consultation / return")
        target.await(Call.State.Released)
        far.await(Call.State.StreamsRunning)

        consult("Attended transfer", target)
        screen.click("Complete attended transfer")
        // After completion 200 has no call, and 201 has exactly one streaming call, whose remote
        // party is 202.
        settle { app.phone.call == null && far.core.calls.singleOrNull()?.state == Call.State.StreamsRunning }
        assertEquals("sip:202@pbx.test", far.core.calls.single().remoteAddress.asStringUriOnly())
    }

    @Test
    fun conferenceMergesHoldsAndEnds() {
        val third = FarEnd("202")
        consult("Conference", third)
        screen.click("Merge conference")
        assertNotNull(app.phone.localConference)
        // Merging resumes 201, which was held during the consultation.
        far.await(Call.State.StreamsRunning)
        assertTrue(screen.screenText(), "Conference · you and 2 callers" in screen.screenText())
        screen.click("Hold conference")
        assertTrue(app.phone.conferenceHeld)
        screen.click("Resume conference")
        assertFalse(app.phone.conferenceHeld)
        screen.click("End conference")
        settle { far.call?.state == Call.State.Released && third.call?.state == Call.State.Released }
        assertNull(app.phone.localConference)
    }
}
