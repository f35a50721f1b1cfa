package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import pk.edu.evdaria.portal.data.RosterEntry
import pk.edu.evdaria.portal.data.TeachingClass

/** The last seven dates as YYYY-MM-DD, today first. */
fun recentDays(): List<String> = (0L until 7L).map { LocalDate.now().minusDays(it).toString() }

/** A day chip's label, e.g. "Wed 16 Dec". */
internal fun dayLabel(day: String): String = LocalDate.parse(day).format(DateTimeFormatter.ofPattern("EEE d MMM"))

/** Faculty Classes tab: a recent day to pick and that day's classes, marked or not. */
@Composable
fun FacultyClassesTab(
    date: String,
    days: List<String>,
    classes: List<TeachingClass>,
    loading: Boolean,
    onPickDay: (String) -> Unit,
    onOpenClass: (TeachingClass) -> Unit,
) {
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            days.forEach { day ->
                FilterChip(selected = day == date, onClick = { onPickDay(day) }, label = { Text(dayLabel(day)) })
            }
        }
        when {
            loading -> LoadingRow()
            classes.isEmpty() -> EmptyNote("No classes on this day.")
            else -> LazyColumn(
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                items(classes.size, key = { classes[it].slotId }) { i ->
                    val c = classes[i]
                    Card(onClick = { onOpenClass(c) }, modifier = Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp)) {
                            Text(
                                "P${c.period} · ${c.start}–${c.end}",
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                            Text(listOfNotNull(c.subject, c.section).joinToString(" · "), style = MaterialTheme.typography.titleMedium)
                            Text(listOfNotNull(c.room, "${c.roll} students").joinToString(" · "))
                            Text(
                                if (c.marked) "Marked" else "Not marked",
                                color = if (c.marked) Brand.present else MaterialTheme.colorScheme.error,
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The attendance statuses as (value sent to the server, label shown). */
private val statuses = listOf("present" to "Present", "absent" to "Absent", "late" to "Late", "leave" to "Leave")

/** Take-attendance sheet for one class on [day]; [onSave] gets student id → status. */
@Composable
fun AttendanceScreen(
    cls: TeachingClass,
    day: String,
    roster: List<RosterEntry>,
    loading: Boolean,
    saving: Boolean,
    error: String?,
    onBack: () -> Unit,
    onSave: (Map<Int, String>) -> Unit,
) {
    // Starts from the statuses already saved for this day.
    val marks = remember(roster) {
        mutableStateMapOf<Int, String>().apply { roster.forEach { r -> r.status?.let { put(r.studentId, it) } } }
    }
    Column(Modifier.fillMaxSize().padding(bottom = 16.dp)) {
        SubScreenBar(listOfNotNull(cls.subject, cls.section).joinToString(" · "), "P${cls.period} · ${dayLabel(day)}", onBack)
        error?.let { ErrorNote(it) }
        when {
            loading -> LoadingRow()
            roster.isEmpty() -> EmptyNote("No students on this roster.")
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(horizontal = 16.dp)) {
                // Called through its own type: handing the class to items() directly makes the
                // Compose compiler's bridge fail at run time.
                val row = AttendanceItemContent(roster, statuses, marks)
                items(
                    roster.size,
                    AttendanceItemKeys({ it.studentId }, roster),
                    AttendanceItemContentTypes(AttendanceNullContentType, roster),
                ) { row(this, it) }
            }
        }
        Button(
            onClick = { onSave(marks.toMap()) },
            enabled = !saving && !loading && roster.isNotEmpty(),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
        ) { Text(if (saving) "Saving…" else "Save attendance") }
    }
}
