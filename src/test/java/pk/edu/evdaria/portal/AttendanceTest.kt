package pk.edu.evdaria.portal

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.ui.dayLabel

class AttendanceTest : PortalTest() {
    private val day = LocalDate.now().minusDays(1).toString()
    private val cls = "Data Structures · BS-CS-3A"

    private fun openClass() {
        click(cls)
        waitFor("Ali Raza")
    }

    private fun signInAndPickDay() {
        launch()
        signIn("Faculty", FACULTY_EMAIL, FACULTY_PASSWORD)
        waitFor("Hi, Dr. Sana Malik")
        click(dayLabel(day))
        waitFor(cls)
    }

    @Test
    fun facultyTakesAttendanceAndTheClassShowsMarked() {
        signInAndPickDay()
        openClass()
        // Rows come sorted by name: Ali Raza, Hira Saleem, Usman Tariq.
        compose.onAllNodesWithText("Present")[0].performClick()
        compose.onAllNodesWithText("Absent")[1].performClick()
        compose.onAllNodesWithText("Leave")[2].performClick()
        click("Save attendance")
        waitFor("Marked")

        // Reopened, the saved statuses are selected: saving again needs no taps.
        openClass()
        click("Save attendance")
        waitFor("Marked")

        val summary = runBlocking {
            val t = Api.login("student", mapOf("registration_no" to STUDENT_REG, "secret" to STUDENT_SECRET), false, "t")
            Api.attendance(t.token)
        }
        assertEquals(listOf(0, 0, 0, 1), listOf(summary.present, summary.absent, summary.late, summary.leave))

        // Back, on screen or the system's, returns to the list without saving.
        openClass()
        compose.onNodeWithContentDescription("Back").performClick()
        waitFor(cls)
        openClass()
        current!!.get().onBackPressedDispatcher.onBackPressed()
        waitFor("Marked")
    }

    @Test
    fun refusedSaveShowsTheMessageAndKeepsTheSheet() {
        signInAndPickDay()
        openClass()
        compose.onAllNodesWithText("Present")[0].performClick()
        click("Save attendance")
        waitFor("Mark every student before saving (2 left).")
        compose.onNodeWithText("Save attendance").assertExists()
        current!!.get().onBackPressedDispatcher.onBackPressed()
        waitFor("Not marked")
    }
}
