/*
 * Builds the two signed-in layouts of the portal, one for faculty and one for students. Each is a
 * Scaffold with a bottom navigation bar above a body picked by a tab index. The faculty shell is
 * fully driven by its caller: the tab index, data, loading flags and callbacks all come in as
 * parameters, and a PortalHeader sits above every tab. The student shell keeps its own tab index
 * and shows no header, passing sign-out to its home screen instead. Both use BottomTabs, which
 * reports list positions, so each shell's Dest order must match the index order of its `when`
 * branches.
 */
package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Assignment
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Campaign
import androidx.compose.material.icons.filled.Grading
import androidx.compose.material.icons.filled.Home
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile
import pk.edu.evdaria.portal.data.TeachingClass

// ─────────────────────────────── Faculty shell ───────────────────────────────

@Composable
fun FacultyShell(
    profile: Profile,
    tab: Int,
    onTab: (Int) -> Unit,
    date: String,
    days: List<String>,
    classes: List<TeachingClass>,
    loadingClasses: Boolean,
    onPickDay: (String) -> Unit,
    onOpenClass: (TeachingClass) -> Unit,
    offerings: List<Offering>,
    assessments: List<Assessment>,
    loadingMarks: Boolean,
    onOpenAssessment: (Assessment) -> Unit,
    onCreateAssessment: (Int, String, String, Double, String) -> Unit,
    homework: List<Homework>,
    loadingHomework: Boolean,
    onCreateHomework: (Int, String, String, String) -> Unit,
    notices: List<Notice>,
    loadingNotices: Boolean,
    onCreateNotice: (Int, String, String) -> Unit,
    onSignOut: () -> Unit,
) {
    // List positions become the tab indices: Classes 0, Marks 1, Homework 2, Notices 3, matching
    // the branches of the `when` below.
    val dests = listOf(
        Dest("Classes", Icons.Filled.CalendarMonth),
        Dest("Marks", Icons.Filled.Grading),
        Dest("Homework", Icons.AutoMirrored.Filled.Assignment),
        Dest("Notices", Icons.Filled.Campaign),
    )
    // The tab and onTab values are passed through unchanged, so a tap only changes the body once
    // the caller updates tab.
    Scaffold(bottomBar = { BottomTabs(dests, tab, onTab) }) { pad ->
        Column(Modifier.padding(pad).fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            PortalHeader(
                name = profile.name,
                // Roles with a capitalised first letter, falling back to "Faculty" when there are none
                subtitle = profile.roles.joinToString(" · ") { it.replaceFirstChar { c -> c.uppercase() } }
                    .ifBlank { "Faculty" },
                onSignOut = onSignOut,
            )
            // Any index other than 0, 1 or 2 falls to the Notices branch. For example, both 3 and
            // an out-of-range 7 show notices.
            when (tab) {
                0 -> FacultyClassesTab(date, days, classes, loadingClasses, onPickDay, onOpenClass)
                1 -> MarksScreen(assessments, offerings, loadingMarks, onOpenAssessment, onCreateAssessment)
                // Faculty get posting turned on for homework and notices, and receive the
                // offerings list with it.
                2 -> HomeworkScreen(homework, offerings, canPost = true, loadingHomework, onCreateHomework)
                else -> NoticesScreen(notices, offerings, canPost = true, loadingNotices, onCreateNotice)
            }
        }
    }
}

// ─────────────────────────────── Student shell ───────────────────────────────

@Composable
fun StudentShell(
    profile: Profile,
    today: List<Period>,
    attendance: Attendance?,
    marks: Map<String, List<Mark>>,
    homework: List<Homework>,
    loadingHomework: Boolean,
    notices: List<Notice>,
    loadingNotices: Boolean,
    onSignOut: () -> Unit,
) {
    // The selection lives only inside this composable through remember. It is never reported to
    // the caller, and it starts again at 0 (Home) whenever the shell leaves and re-enters
    // composition.
    var tab by remember { mutableStateOf(0) }
    val dests = listOf(
        Dest("Home", Icons.Filled.Home),
        Dest("Homework", Icons.AutoMirrored.Filled.Assignment),
        Dest("Notices", Icons.Filled.Campaign),
    )
    Scaffold(bottomBar = { BottomTabs(dests, tab, { tab = it }) }) { pad ->
        Box(Modifier.padding(pad).fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // Indices follow the order of dests above: 0 is Home, 1 is Homework, and anything else
            // shows Notices.
            when (tab) {
                0 -> HomeScreen(profile, today, attendance, marks, onSignOut)
                // Students reuse the faculty screens with posting off, no offerings and do-nothing
                // create callbacks. These callbacks take four and three arguments, matching the
                // faculty callback shapes.
                1 -> HomeworkScreen(homework, emptyList(), canPost = false, loadingHomework, { _, _, _, _ -> })
                else -> NoticesScreen(notices, emptyList(), canPost = false, loadingNotices, { _, _, _ -> })
            }
        }
    }
}

// ─────────────────────────────── Shared bits ────────────────────────────────

@Composable
private fun PortalHeader(name: String, subtitle: String, onSignOut: () -> Unit) {
    // The background is a gradient from Brand.Ink to a fixed second colour. Padding is applied
    // after the background, so the gradient fills the padded area too.
    Box(
        Modifier
            .fillMaxWidth()
            .background(Brush.linearGradient(listOf(Brand.Ink, Color(0xFF24425F))))
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the greeting column the leftover width, so the sign-out button
            // keeps its size when a name is long.
            Column(Modifier.weight(1f)) {
                Text("Hi, $name", color = Color.White, style = MaterialTheme.typography.titleLarge)
                Text(subtitle, color = Color(0xFFBFCEDD), style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = onSignOut) { Text("Sign out", color = Color.White) }
        }
    }
}

/**
 * Draws one item per Dest and marks an item selected when its position equals `selected`. A tap
 * reports that position, and the caller decides whether the selection changes. The label is also
 * used as the icon's content description.
 */
@Composable
private fun BottomTabs(dests: List<Dest>, selected: Int, onSelect: (Int) -> Unit) {
    NavigationBar {
        dests.forEachIndexed { i, d ->
            NavigationBarItem(
                selected = selected == i,
                onClick = { onSelect(i) },
                icon = { Icon(d.icon, contentDescription = d.label) },
                label = { Text(d.label) },
            )
        }
    }
}
