/*
 * Draws one roster row of a lazy attendance list: the student's name and registration number, then
 * one pill per status pair, with a divider below. The shared marks map is keyed by studentId, and
 * it decides which pill shows as selected. Tapping a pill writes that pill's status value into the
 * map, and the snapshot change recomposes the row with the new highlight. Each pair in statuses is
 * read as (stored value, shown label).
 */
package pk.edu.evdaria.portal.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import pk.edu.evdaria.portal.data.RosterEntry

/**
 * Holds its inputs as fields and is invoked with the item scope and a position, matching the
 * lazy-list item content signature.
 */
internal class AttendanceItemContent(
    private val items: List<RosterEntry>,
    private val statuses: List<Pair<String, String>>,
    private val marks: SnapshotStateMap<Int, String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // Throws if index is outside items, so the caller must pass positions from this same list.
        val student = items[index]
        Column(modifier = Modifier.padding(vertical = 8.dp)) {
            Text(student.name, style = MaterialTheme.typography.bodyLarge)
            Text(
                student.registrationNo,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(6.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // A student with no entry in marks reads null, so no pill is selected until one is
                // tapped.
                statuses.forEach { (value, label) ->
                    val selected = marks[student.studentId] == value
                    val pillColor =
                        if (selected) {
                            // Any selected value other than absent, late or present falls through
                            // to Brand.leave.
                            when (value) {
                                "absent" -> Brand.absent
                                "late" -> Brand.late
                                "present" -> Brand.present
                                else -> Brand.leave
                            }
                        } else {
                            MaterialTheme.colorScheme.surfaceVariant
                        }
                    // Remembered against marks, student and value, so the same click lambda is
                    // reused across recompositions until one of those changes.
                    val onClick =
                        remember(marks, student, value) {
                            { marks[student.studentId] = value }
                        }
                    // weight(1f) gives each pill an equal share of the row width, and a 50 percent
                    // corner radius rounds the ends fully.
                    Surface(
                        modifier =
                            Modifier
                                .weight(1f)
                                .clickable(onClick = onClick),
                        shape = RoundedCornerShape(50),
                        color = pillColor,
                    ) {
                        Text(
                            text = label,
                            modifier = Modifier.padding(vertical = 8.dp),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = if (selected) FontWeight.ExtraBold else FontWeight.Normal,
                            color = if (selected) Color.White else MaterialTheme.colorScheme.onSurface,
                        )
                    }
                }
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outline)
    }
}
