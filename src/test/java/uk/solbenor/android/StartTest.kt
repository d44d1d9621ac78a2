/*
 * Starts MainActivity as the manifest does and checks that its first launch opens
 * CallSetupActivity. It then waits for the update check to end, prints the screen text and saves a
 * PNG of the window. Last, it checks that the no-account prompts are shown and that the status has
 * moved past the checking message.
 */
package uk.solbenor.android

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The start: SolbeNorApp and MainActivity from the manifest. Prints the screen and writes target/start-screen.png. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @Test
    fun appStartsOnTheMainScreen() {
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(CallSetupActivity::class.java.name, shadowOf(screen).nextStartedActivity.component?.className)
        settle { !AppUpdates.running }
        val text = screen.screenText()
        println("--- Soft-Switch main screen ---\n$text\n-------------------------------")
        val view = screen.window.decorView
        // NATIVE graphics mode lets the decor view draw real pixels into this bitmap, which is
        // sized to the laid-out window.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        File("target/start-screen.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(text, "Add your account in Settings" in text && "No account configured" in text)
        assertTrue(AppUpdates.status, AppUpdates.status != "Checking for updates…")
    }
}
