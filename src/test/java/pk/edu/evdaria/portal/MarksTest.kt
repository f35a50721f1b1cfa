/*
 * Covers faculty marks entry on the Marks tab. The first test creates an assessment, types marks,
 * saves them unpublished and checks over the API that a student sees nothing; it then publishes
 * them and checks the student's home. The second test seeds an assessment over the API, enters a
 * mark above its maximum and expects the server's refusal to show while the entry sheet stays
 * open.
 */
package pk.edu.evdaria.portal

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import pk.edu.evdaria.portal.data.Api

class MarksTest : PortalTest() {
    /**
     * Relaunches the activity and signs in as faculty each time, so it suits only the start of a
     * test.
     */
    private fun openMarksTab() {
        launch()
        signIn("Faculty", FACULTY_EMAIL, FACULTY_PASSWORD)
        waitFor("Hi, Dr. Sana Malik")
        click("Marks")
    }

    @Test
    fun facultyCreatesEntersAndPublishesMarks() {
        openMarksTab()
        waitFor("No assessments yet. Tap New to create one.")
        // clickNew waits until New is enabled, since a tap before the offerings load would do
        // nothing.
        clickNew()
        compose.onNodeWithText("Title").performTextInput("Quiz 1")
        compose.onNodeWithText("Max marks").performTextInput("25")
        click("Create")
        waitFor("Quiz 1")
        click("Quiz 1")
        waitFor("Ali Raza")
        // Text fields are picked by their order on the sheet: the first row gets 18 and the second
        // gets 20.5.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("18")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("20.5")
        // Third toggleable on the sheet; together with the two typed marks, the summary below
        // expects three entries.
        compose.onAllNodes(isToggleable())[2].performClick()
        click("Save marks")
        waitFor("Out of 25 · 3 entered · Not published")
        val student = runBlocking {
            Api.login("student", mapOf("registration_no" to "2024-CS-102", "secret" to "3520298765432"), false, "t").token
        }
        // flatten merges every list in the returned map, so an empty result means no published
        // marks at all for this second student.
        assertEquals(emptyList<Any>(), runBlocking { Api.marks(student) }.values.flatten())

        click("Quiz 1")
        waitFor("Publish to students")
        waitFor("Ali Raza")
        // The fourth toggleable is expected to be the publish switch, because after saving, the
        // summary must read Published.
        compose.onAllNodes(isToggleable())[3].performClick()
        click("Save marks")
        waitFor("Out of 25 · 3 entered · Published")

        click("Sign out")
        signIn("Student", "2024-CS-102", "3520298765432")
        waitFor("Data Structures · Quiz 1: 18 / 25")
    }

    @Test
    fun refusedMarksShowTheMessageAndKeepTheSheet() {
        runBlocking {
            val t = Api.login("faculty", mapOf("email" to FACULTY_EMAIL, "password" to FACULTY_PASSWORD), false, "t")
            // The date is passed as an empty string.
            Api.createAssessment(t.token, 1, "monthly_tests", "October test", 25.0, "")
        }
        openMarksTab()
        waitFor("October test")
        click("October test")
        waitFor("Ali Raza")
        // 30 is above the maximum of 25 given at creation, so the save must be refused with the
        // message below.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("30")
        click("Save marks")
        waitFor("Marks for Ali Raza can't be more than 25.")
        // The Save marks button is still there, which shows that the refusal kept the sheet open.
        compose.onNodeWithText("Save marks").assertExists()
    }
}
