/*
 * Runs the app against servers that advertise newer builds. The optional case serves a temporary
 * APK; the test checks the installer intent and compares the downloaded bytes with the file
 * through the intent's content URI. The forced case sets a minimum code, expects a sheet with no
 * Later button that hides the login screen, sends the user to install settings when installs
 * aren't allowed, and shows the download failure because no APK is served. The last test raises
 * the installed version code to the latest, so no sheet appears.
 */
package pk.edu.evdaria.portal

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.random.Random
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * Created once per JVM and deleted at exit; random bytes make the byte-for-byte comparison below
 * meaningful.
 */
private val APK = File.createTempFile("update", ".apk").apply {
    writeBytes(Random.nextBytes(50_000))
    deleteOnExit()
}

/**
 * The server reports latest code 2, named 2.0, and serves the temporary APK.
 */
class OptionalUpdateTest : PortalTest("--latest-code", "2", "--latest-name", "2.0", "--apk", APK.path) {
    @Test
    fun optionalUpdateDownloadsAndOpensTheInstaller() {
        val activity = launch()
        waitFor("Update available")
        waitFor("Government Graduate College")
        // Allows package installs, so Update starts the download and not the settings screen.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("Update")
        // Done once the Downloading text is gone and an activity start is queued, which means the
        // download finished.
        compose.waitUntil(10_000) {
            compose.onAllNodesWithText("Downloading…").fetchSemanticsNodes().isEmpty() &&
                shadowOf(activity).peekNextStartedActivity() != null
        }
        val installer = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertEquals("pk.edu.evdaria.portal.fileprovider", installer.data!!.authority)
        // The installer needs the read grant to open the content URI.
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(APK.readBytes(), activity.contentResolver.openInputStream(installer.data!!)!!.readBytes())

        // Later dismisses the optional sheet and leaves the login screen usable.
        click("Later")
        compose.onNodeWithText("Update available").assertDoesNotExist()
        compose.onNodeWithText("Government Graduate College").assertExists()
    }
}

/**
 * The test expects minimum code 2 to make the update required for the build under test.
 */
class ForcedUpdateTest : PortalTest("--latest-code", "3", "--min-code", "2") {
    @Test
    fun forcedUpdateBlocksAndAsksForTheInstallPermissionFirst() {
        val activity = launch()
        waitFor("Update required")
        compose.onNodeWithText("Later").assertDoesNotExist()
        compose.onNodeWithText("Government Graduate College").assertDoesNotExist()

        // With installs not allowed, Update must open the unknown-sources settings for this
        // package.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
        click("Update")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:pk.edu.evdaria.portal", settings.dataString)

        // This server has no APK to give: the failure shows on the sheet, which stays.
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        click("Update")
        waitFor("Download failed (404).")
        // Back must not dismiss a required update.
        activity.onBackPressedDispatcher.onBackPressed()
        waitFor("Update required")
    }

    @Test
    fun aBuildAtTheLatestCodeGetsNoSheet() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // Sets the installed version code to 3, equal to the latest and above the minimum, so no
        // sheet should show.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).longVersionCode = 3
        launch()
        signIn("Student", STUDENT_REG, STUDENT_SECRET)
        waitFor("Hi, Usman Tariq")
        compose.onNodeWithText("Update available").assertDoesNotExist()
    }
}
