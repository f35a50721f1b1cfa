/*
 * Seeds data through the faculty API, then drives the app as student and parent and checks the
 * exact text on the home screen. The first test records yesterday's attendance and creates two
 * assessments. Only one of them is published, so the home screen must show that quiz and must not
 * show the draft. The second test first checks the empty homework and notice screens, then posts
 * both through the API and relaunches so the screens load again.
 */
package pk.edu.evdaria.portal

import java.time.LocalDate
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.onAllNodesWithText
import kotlinx.coroutines.runBlocking
import org.junit.Test
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.MarkEntry
import pk.edu.evdaria.portal.ui.todayIndex

class HomeTest : PortalTest() {
    /**
     * Signs in over the API with the faculty form fields and keeps only the session token;
     * runBlocking is needed because the Api calls suspend.
     */
    private fun facultyToken() = runBlocking {
        Api.login("faculty", mapOf("email" to FACULTY_EMAIL, "password" to FACULTY_PASSWORD), false, "test").token
    }

    @Test
    fun homeShowsProfileTodayAttendanceAndPublishedMarks() {
        val t = facultyToken()
        runBlocking {
            // LocalDate.toString gives an ISO yyyy-MM-dd string, which is what the class and
            // attendance calls below take as the day.
            val day = LocalDate.now().minusDays(1).toString()
            // first throws NoSuchElementException if that day lists no class for the section, so
            // the test depends on the server's timetable for yesterday's weekday.
            val slot = Api.classes(t, day).first { it.section == "BS-CS-3A" }.slotId
            Api.saveAttendance(t, slot, day, mapOf(1 to "late", 2 to "present", 3 to "absent"))
            val quiz = Api.createAssessment(t, 1, "class_tests", "Quiz 1", 25.0, day)
            // The last argument true publishes these marks; the draft below is saved with false
            // and must not reach the student.
            Api.saveMarks(t, quiz, listOf(MarkEntry(1, obtained = 18.0, absent = false)), true)
            val draft = Api.createAssessment(t, 1, "send_up", "Draft", 50.0, day)
            Api.saveMarks(t, draft, listOf(MarkEntry(1, obtained = 40.0, absent = false)), false)
        }
        val student = runBlocking {
            Api.login("student", mapOf("registration_no" to STUDENT_REG, "secret" to STUDENT_SECRET), false, "t").token
        }
        // getValue throws if the timetable has no key for today's index, and first throws on an
        // empty list, so the test needs at least one slot on the current weekday.
        val today = runBlocking { Api.timetable(student) }.getValue(todayIndex()).first()

        launch()
        signIn("Student", STUDENT_REG, STUDENT_SECRET)
        waitFor("Hi, Usman Tariq")
        // The middle dots and the en dash must match the app's text exactly, because waitFor
        // matches whole text by default.
        waitFor("P${today.period} · ${today.start}–${today.end} · ${today.subject}")
        // The expected totals hold only the single late entry from the three saved, which is the
        // line the signed-in student's home is expected to show.
        waitFor("Present 0 · Absent 0 · Late 1 · Leave 0")
        waitFor("Data Structures · Quiz 1: 18 / 25")
        waitFor("No marks published yet.")
        // The substring match makes any node containing the draft's title fail the count of zero.
        compose.onAllNodesWithText("Draft", substring = true).assertCountEquals(0)

        click("Sign out")
        // The parent's home must show the same attendance and published marks as the student's.
        signIn("Parent", PARENT_PHONE, PARENT_CODE)
        waitFor("Hi, Tariq Mehmood")
        waitFor("Present 0 · Absent 0 · Late 1 · Leave 0")
        waitFor("Data Structures · Quiz 1: 18 / 25")
    }

    @Test
    fun homeworkAndNoticesListWhatFacultyPosted() {
        launch()
        signIn("Student", STUDENT_REG, STUDENT_SECRET)
        waitFor("Hi, Usman Tariq")
        click("Homework")
        waitFor("No homework has been set for your class yet.")
        click("Notices")
        waitFor("No notices for your class yet.")

        val t = facultyToken()
        runBlocking {
            Api.createHomework(t, 1, "Linked lists", "Implement a stack.", "2030-01-15")
            Api.createNotice(t, 1, "Lab closed", "No lab on Friday.")
        }
        // The new launch destroys the previous activity; signIn kept the session by default, so
        // the app returns straight to home without a second sign-in.
        launch()
        waitFor("Hi, Usman Tariq")
        click("Homework")
        waitFor("Linked lists")
        waitFor("Due 2030-01-15")
        click("Notices")
        waitFor("No lab on Friday.")
    }
}
