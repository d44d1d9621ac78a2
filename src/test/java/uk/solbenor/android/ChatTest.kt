package uk.solbenor.android

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppRunner::class)
class ChatTest {
    @Test
    fun chatSendsDeliversAlertsAndRefusesBadMessages() {
        signIn("200")
        val far = FarEnd("201")
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        screen.click("Chats")
        screen.type("Extension or SIP address", "201")
        screen.click("Open")
        screen.type("Message", "hello")
        screen.click("Send")
        settle { "You: hello · Delivered" in screen.screenText() }
        assertEquals("hello", far.core.chatRooms.single().getHistory(0).single().utf8Text)

        screen.click("Send")
        assertEquals("Enter a message of up to 4 KB", ShadowToast.getTextOfLatestToast())
        screen.type("Message", "é".repeat(2049))
        screen.click("Send")
        assertEquals("Enter a message of up to 4 KB", ShadowToast.getTextOfLatestToast())

        far.core.chatRooms.single().createMessageFromUtf8("hi back").send()
        settle { "Them: hi back" in screen.screenText() }
        val alert = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(310)
        assertEquals("New message from 201", shadowOf(alert).contentTitle)
        val opened = Robolectric.buildActivity(MainActivity::class.java, shadowOf(alert.contentIntent).savedIntent).setup().get()
        assertTrue(opened.screenText(), "sip:201@pbx.test\nhi back" in opened.screenText())
    }
}
