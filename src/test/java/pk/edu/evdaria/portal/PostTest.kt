/*
 * Checks the faculty Homework and Notices tabs. Each test opens the tab, taps New, fills the form
 * and posts. It then reads the student API to confirm which posts reached the student's class.
 */
package pk.edu.evdaria.portal

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import pk.edu.evdaria.portal.data.Api

class PostTest : PortalTest() {
    /**
     * Relaunches, signs in as faculty, switches to the tab and opens the New form; clickNew waits
     * for the offerings to load first.
     */
    private fun openTab(tab: String) {
        launch()
        signIn("Faculty", FACULTY_EMAIL, FACULTY_PASSWORD)
        waitFor("Hi, Dr. Sana Malik")
        click(tab)
        clickNew()
    }

    private fun studentToken() = runBlocking {
        Api.login("student", mapOf("registration_no" to STUDENT_REG, "secret" to STUDENT_SECRET), false, "t").token
    }

    @Test
    fun facultyPostsHomeworkToEachOffering() {
        openTab("Homework")
        compose.onNodeWithText("Details").performTextInput("Implement a stack.")
        // Post stays disabled while the title is empty, even with the details filled in.
        compose.onNodeWithText("Post").assertIsNotEnabled()
        compose.onNodeWithText("Title").performTextInput("Linked lists")
        compose.onNodeWithText("Due date (YYYY-MM-DD)").performTextInput("2030-01-15")
        click("Post")
        waitFor("Linked lists")

        clickNew()
        // Picks another course and section in the Course menu, so the second homework goes to a
        // different class.
        click("Course")
        click("Calculus II · BS-MATH-3B")
        compose.onNodeWithText("Title").performTextInput("Integrals")
        compose.onNodeWithText("Details").performTextInput("Exercise 3.2")
        click("Post")
        waitFor("Integrals")
        waitFor("Linked lists")

        // The student sees only the first homework, because the second was posted to the other
        // offering.
        assertEquals(listOf("Linked lists"), runBlocking { Api.homework(studentToken()) }.map { it.title })
    }

    @Test
    fun facultyPostsANotice() {
        openTab("Notices")
        compose.onNodeWithText("Title").performTextInput("Draft")
        // Cancel discards the typed title, and the empty-state text below proves nothing was
        // posted.
        click("Cancel")
        waitFor("No notices posted. Tap New to send one to a class.")

        clickNew()
        compose.onNodeWithText("Title").performTextInput("Lab closed")
        compose.onNodeWithText("Message").performTextInput("No lab on Friday.")
        click("Post")
        waitFor("Lab closed")

        assertEquals(listOf("Lab closed"), runBlocking { Api.notices(studentToken()) }.map { it.title })
    }
}
