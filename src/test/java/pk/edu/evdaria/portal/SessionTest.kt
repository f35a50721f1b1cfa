/*
 * Covers sign-in for each role, kept and stale sessions, sign-out and parent links. Each launch
 * destroys the activity before it, so the token in the new activity's store shows what survives a
 * restart. Parent links arrive either at launch or through newIntent, to check how the login form
 * is filled in.
 */
package pk.edu.evdaria.portal

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Test
import pk.edu.evdaria.portal.data.Api

class SessionTest : PortalTest() {
    /**
     * Builds a VIEW intent whose token query parameter carries the parent code.
     */
    private fun parentLink(code: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("https://college.example/portal/parent?token=$code"))

    @Test
    fun eachRoleSignsInToItsShell() {
        launch()
        waitFor("Sign in")
        // Sign in stays disabled until both fields have text. No tab is tapped, so the student
        // credentials typed next rely on the login screen opening on the Student tab.
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(STUDENT_REG)
        compose.onNodeWithText("Sign in").assertIsNotEnabled()
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(STUDENT_SECRET)
        click("Sign in")
        waitFor("Hi, Usman Tariq")
        click("Sign out")

        signIn("Faculty", FACULTY_EMAIL, FACULTY_PASSWORD)
        waitFor("Hi, Dr. Sana Malik")
        waitFor("Classes")
        click("Sign out")

        signIn("Parent", PARENT_PHONE, PARENT_CODE)
        waitFor("Hi, Tariq Mehmood")
    }

    @Test
    fun wrongCredentialsShowTheServersMessage() {
        val activity = launch()
        signIn("Faculty", FACULTY_EMAIL, "wrong")
        waitFor("Incorrect email or password.")
        compose.onNodeWithText("Sign in").assertIsEnabled()
        // A failed login must leave no token in the store.
        assertNull(activity.store.token)
    }

    @Test
    fun keptSessionIsRestoredAndAStaleOneReturnsToLogin() {
        launch()
        signIn("Student", STUDENT_REG, STUDENT_SECRET)
        waitFor("Hi, Usman Tariq")
        // The second launch finds the kept token and opens home directly; the !! throws if nothing
        // was stored.
        val stored = launch().store.token!!
        waitFor("Hi, Usman Tariq")
        compose.onNodeWithText("Sign in").assertDoesNotExist()

        // The server forgets the token: the next launch asks again and drops it.
        runBlocking { Api.logout(stored) }
        val stale = launch()
        waitFor("Sign in")
        assertNull(stale.store.token)

        // keep = false unticks the checkbox, so the next launch must show the login screen again.
        signIn("Student", STUDENT_REG, STUDENT_SECRET, keep = false)
        waitFor("Hi, Usman Tariq")
        launch()
        waitFor("Sign in")
    }

    @Test
    fun parentLinkOpensTheParentTabFilledIn() {
        launch(parentLink("OLD-CODE"))
        waitFor("OLD-CODE")
        // A link that arrives on the login screen refills it.
        current!!.newIntent(parentLink(PARENT_CODE))
        waitFor(PARENT_CODE)
        compose.onNodeWithText("Parent").assertIsSelected()
        // Only the first field, the phone, is typed; the code comes from the link.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(PARENT_PHONE)
        click("Sign in")
        waitFor("Hi, Tariq Mehmood")

        // A link that arrives while signed in is what the next login screen opens with.
        current!!.newIntent(parentLink("NEXT-CODE"))
        click("Sign out")
        waitFor("NEXT-CODE")
        compose.onNodeWithText("Parent").assertIsSelected()
    }

    @Test
    fun signOutClearsTheTokenAndRevokesIt() {
        val activity = launch()
        signIn("Student", STUDENT_REG, STUDENT_SECRET)
        waitFor("Hi, Usman Tariq")
        val token = activity.store.token!!
        click("Sign out")
        waitFor("Sign in")
        assertNull(activity.store.token)
        // Polls for up to 5 seconds until me() fails on the old token, which shows the server has
        // revoked it.
        compose.waitUntil(5_000) { runBlocking { runCatching { Api.me(token) }.isFailure } }
    }
}
