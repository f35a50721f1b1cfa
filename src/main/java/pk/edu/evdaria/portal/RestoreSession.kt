/*
 * Reloads a stored session by passing the saved token and the state holders of every screen to
 * load in one call. It then reports the outcome through tokenState and restoring.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile
import pk.edu.evdaria.portal.data.TeachingClass

// Restore a saved session, if one is stored. On failure (stale session) clears
// the token too; once the load has run, restoring is marked done.
suspend fun MainActivity.restoreSession(
    profile: MutableState<Profile?>,
    timetable: MutableState<Map<Int, List<Period>>>,
    homework: MutableState<List<Homework>>,
    notices: MutableState<List<Notice>>,
    day: MutableState<String>,
    loadingClasses: MutableState<Boolean>,
    classes: MutableState<List<TeachingClass>>,
    offerings: MutableState<List<Offering>>,
    assessments: MutableState<List<Assessment>>,
    attendance: MutableState<Attendance?>,
    marks: MutableState<Map<String, List<Mark>>>,
    tokenState: MutableState<String?>,
    restoring: MutableState<Boolean>,
) {
    // Without a stored token this returns early, so load never runs and restoring is not set to
    // false.
    val t = store.token ?: return
    // Any Throwable from load counts as a dead session: the stored token is cleared and tokenState
    // becomes null, so the caller holds no token.
    try { load(profile, timetable, homework, notices, day, loadingClasses, classes, offerings, assessments, attendance, marks, t) }
    catch (e: Throwable) { store.clear(); tokenState.value = null }
    restoring.value = false
}
