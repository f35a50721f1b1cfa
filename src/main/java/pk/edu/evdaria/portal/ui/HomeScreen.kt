package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile

/** Today's timetable key: the ISO day number the server uses, 1 = Monday … 7 = Sunday. */
fun todayIndex(): Int = LocalDate.now().dayOfWeek.value

/** A score without a needless ".0"; a missing or unreadable one shows as a dash. */
internal fun score(value: Double?): String = when {
    value == null || value.isNaN() -> "—"
    value % 1.0 == 0.0 -> value.toLong().toString()
    else -> value.toString()
}

/** Student (and parent) home: profile, today's periods, attendance summary and marks. */
@Composable
fun HomeScreen(
    profile: Profile,
    today: List<Period>,
    attendance: Attendance?,
    marks: Map<String, List<Mark>>,
    onSignOut: () -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Hi, ${profile.name}", style = MaterialTheme.typography.titleLarge)
                Text(
                    listOfNotNull(profile.registrationNo, profile.programme, profile.section, profile.session)
                        .joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            TextButton(onClick = onSignOut) { Text("Sign out") }
        }

        HomeCard("Today") {
            if (today.isEmpty()) Text("No classes today.")
            today.sortedBy { it.period }.forEach { p ->
                Text("P${p.period} · ${p.start}–${p.end} · ${p.subject}", style = MaterialTheme.typography.bodyLarge)
                Text(
                    listOfNotNull(p.room, p.teacher).joinToString(" · "),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        HomeCard("Attendance") {
            if (attendance == null) {
                Text("Attendance is not available.")
            } else {
                Text(
                    "Present ${attendance.present} · Absent ${attendance.absent} · " +
                        "Late ${attendance.late} · Leave ${attendance.leave}",
                )
                Text("Attended ${attendance.attended} of ${attendance.total}")
                Text(
                    attendance.percentage?.let { "$it%" } ?: "No percentage yet",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        markGroups.forEach { (key, label) ->
            HomeCard(label) {
                val list = marks[key].orEmpty()
                if (list.isEmpty()) Text("No marks published yet.")
                list.forEach { m ->
                    val result = if (m.absent) "Absent" else "${score(m.obtained)} / ${score(m.max)}"
                    Text("${m.subject} · ${m.title}: $result")
                }
            }
        }
    }
}

@Composable
private fun HomeCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
