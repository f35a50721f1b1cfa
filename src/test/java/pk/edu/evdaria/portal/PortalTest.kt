package pk.edu.evdaria.portal

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

const val STUDENT_REG = "2024-CS-101"
const val STUDENT_SECRET = "3520212345671"
const val FACULTY_EMAIL = "sana.malik@evdaria.edu.pk"
const val FACULTY_PASSWORD = "teach123"
const val PARENT_PHONE = "03001234567"
const val PARENT_CODE = "PARENT-7Q4K9X"

/** Starts stubs/portal_server.py on a free port for one test and points Api at it. */
class PortalServer(private vararg val args: String) : ExternalResource() {
    private lateinit var process: Process

    override fun before() {
        process = ProcessBuilder(listOf("python3", "stubs/portal_server.py", "--port", "0", *args))
            .redirectError(ProcessBuilder.Redirect.DISCARD).start()
        val port = process.inputStream.bufferedReader().readLine().removePrefix("PORT ").trim()
        System.setProperty("portal.api.base", "http://127.0.0.1:$port/wp-json/portal/v1")
    }

    override fun after() {
        process.destroy()
        process.waitFor()
    }
}

/** Runs MainActivity under Robolectric against a fresh server stand-in. */
@RunWith(AndroidJUnit4::class)
abstract class PortalTest(vararg serverArgs: String) {
    // Drains the main looper after each test, so compose tests in one JVM don't poison each other.
    @get:Rule(order = 0)
    val idle = TestRule { base, _ ->
        object : Statement() {
            override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() }
        }
    }

    @get:Rule(order = 1)
    val server = PortalServer(*serverArgs)

    @get:Rule(order = 2)
    val compose = createEmptyComposeRule()

    /** The running activity; a new launch destroys the one before, as a relaunch would. */
    var current: ActivityController<MainActivity>? = null

    fun launch(intent: Intent? = null): MainActivity {
        current?.pause()?.stop()?.destroy()
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { current = it }.get()
    }

    fun waitFor(text: String, substring: Boolean = false) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    fun click(text: String) = compose.onNodeWithText(text).performClick()

    /** Taps "New" once the offerings it posts to have loaded. */
    fun clickNew() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("New") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        click("New")
    }

    /** Fills the login form on [tab] and taps Sign in; [keep] leaves "Keep me signed in" ticked. */
    fun signIn(tab: String, identifier: String, secret: String, keep: Boolean = true) {
        waitFor("Sign in")
        click(tab)
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(identifier)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(secret)
        if (!keep) compose.onNode(isToggleable()).performClick()
        click("Sign in")
    }
}
