package uk.solbenor.android

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import androidx.core.app.NotificationCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.linphone.core.Call
import org.linphone.core.Reason
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

@RunWith(AppRunner::class)
class CallsTest {
    private val notifications get() = app.getSystemService(NotificationManager::class.java)

    @Before
    fun account() = signIn("200")

    @Test
    fun placesCallsToAnExtensionAndASipAddress() {
        val far = FarEnd("201")
        val other = FarEnd("202")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.type("Number, extension or SIP address", "201")
        screen.click("Call")
        far.await(Call.State.IncomingReceived)
        val service = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, service.component?.className)
        val running = Robolectric.buildService(CallService::class.java, service).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(running).lastForegroundNotification)
        far.call!!.accept()
        settle { app.phone.call?.state == Call.State.StreamsRunning }
        assertTrue("End call" in screen.screenText())
        screen.click("End call")
        far.await(Call.State.Released)
        assertNull(app.phone.call)

        screen.type("Number, extension or SIP address", "sip:202@pbx.test")
        screen.click("Call")
        other.await(Call.State.IncomingReceived)
        assertEquals("sip:200@pbx.test", other.call!!.remoteAddress.asStringUriOnly())
    }

    @Test
    fun incomingCallRingsAndIsAnsweredAfterTheMicrophonePermission() {
        val far = FarEnd("201")
        far.dial("200")
        settle { app.phone.call?.state == Call.State.IncomingReceived }
        val ringing = shadowOf(notifications).getNotification(21)
        assertEquals(NotificationCompat.CATEGORY_CALL, ringing.category)
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(ringing.fullScreenIntent).savedIntent).setup().get()
        screen.click("Answer")
        val request = shadowOf(screen).lastRequestedPermission
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions.single())
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        far.await(Call.State.StreamsRunning)
        settle()
        assertTrue("End call" in screen.screenText())
        assertNull(shadowOf(notifications).getNotification(21))
    }

    @Test
    fun ringingCallIsDeclinedOnScreenOrFromTheNotification() {
        val far = FarEnd("201")
        far.dial("200")
        settle { app.phone.call != null }
        val screen = Robolectric.buildActivity(IncomingCallActivity::class.java, shadowOf(shadowOf(notifications).getNotification(21).fullScreenIntent).savedIntent).setup().get()
        screen.click("Decline")
        far.await(Call.State.Released)
        assertEquals(Reason.Declined, far.call!!.reason)

        far.dial("200")
        settle { app.phone.call != null }
        val decline = shadowOf(notifications).getNotification(21).actions.first { it.title.toString() == "Decline" }
        DeclineCallReceiver().onReceive(app, shadowOf(decline.actionIntent).savedIntent)
        far.await(Call.State.Released)
        assertNull(app.phone.call)
    }

    @Test
    fun secondIncomingCallWhileOneIsLiveIsDeclinedBusy() {
        val far = FarEnd("201")
        val other = FarEnd("202")
        app.phone.dial("201")
        far.await(Call.State.IncomingReceived)
        far.call!!.accept()
        settle { app.phone.call?.state == Call.State.StreamsRunning }
        other.dial("200")
        other.await(Call.State.Released)
        assertEquals(Reason.Busy, other.call!!.reason)
        assertEquals(Call.State.StreamsRunning, app.phone.call?.state)
    }
}
