/*
 * Bundles the activity and fourteen screen state holders into one no-argument callback that
 * forwards them all to signOut. Nullable holders cover single values such as the token and
 * profile, and map and list holders cover collections. Because the class is itself a () -> Unit,
 * it can go anywhere a plain lambda is expected.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.AssessmentRoster
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile
import pk.edu.evdaria.portal.data.RosterEntry
import pk.edu.evdaria.portal.data.TeachingClass

/**
 * Calls [signOut] with the screen's state holders.
 *
 * Wraps signOut as a no-argument callback. It holds the state holders themselves rather than their
 * current values, so signOut can write to every one of them.
 */
internal class SignOutAction(
    private val activity: MainActivity,
    private val token: MutableState<String?>,
    private val profile: MutableState<Profile?>,
    private val attendance: MutableState<Attendance?>,
    private val openClass: MutableState<TeachingClass?>,
    private val openAssessment: MutableState<Assessment?>,
    private val markRoster: MutableState<AssessmentRoster?>,
    private val timetable: MutableState<Map<Int, List<Period>>>,
    private val marks: MutableState<Map<String, List<Mark>>>,
    private val classes: MutableState<List<TeachingClass>>,
    private val roster: MutableState<List<RosterEntry>>,
    private val offerings: MutableState<List<Offering>>,
    private val assessments: MutableState<List<Assessment>>,
    private val homework: MutableState<List<Homework>>,
    private val notices: MutableState<List<Notice>>,
) : () -> Unit {
    /**
     * Returns nothing and keeps no state of its own, so each call repeats the same signOut call
     * with the same holders.
     */
    override fun invoke() {
        // Arguments are positional and follow the constructor order, so adding or reordering a
        // holder means editing the constructor, this call and signOut together.
        signOut(
            activity,
            token,
            profile,
            attendance,
            openClass,
            openAssessment,
            markRoster,
            timetable,
            marks,
            classes,
            roster,
            offerings,
            assessments,
            homework,
            notices,
        )
    }
}
