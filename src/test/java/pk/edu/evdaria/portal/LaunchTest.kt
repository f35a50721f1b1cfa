/*
 * Launches with no stored session, checks the login screen and saves a PNG of the whole window.
 * GraphicsMode NATIVE makes Robolectric draw real pixels, so the saved bitmap holds the rendered
 * screen.
 */
package pk.edu.evdaria.portal

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** Also the README's start command: saves what a user first sees as target/launch.png. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest : PortalTest() {
    @Test
    fun launchWithNoSessionShowsTheLoginScreen() {
        val activity = launch()
        waitFor("Government Graduate College")
        listOf("Student", "Faculty", "Parent", "Sign in").forEach { compose.onNodeWithText(it).assertExists() }

        // Waits for compose to settle so the bitmap captures the final frame and not one that is
        // half laid out.
        compose.waitForIdle()
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/launch.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The server here gets no update arguments, so the update sheet must not appear.
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }
}
