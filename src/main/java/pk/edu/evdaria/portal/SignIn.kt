/*
 * Signs a user in through Api.login and, on success, stores the session token and passes every
 * state holder to load with that token. Failures from either step set error, and busy is cleared
 * at the end.
 */
package pk.edu.evdaria.portal

import android.os.Build
import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.Attendance
import pk.edu.evdaria.portal.data.Homework
import pk.edu.evdaria.portal.data.Mark
import pk.edu.evdaria.portal.data.Notice
import pk.edu.evdaria.portal.data.Offering
import pk.edu.evdaria.portal.data.Period
import pk.edu.evdaria.portal.data.Profile
import pk.edu.evdaria.portal.data.TeachingClass
import pk.edu.evdaria.portal.ui.LoginRole

internal suspend fun signIn(
    role: LoginRole,
    creds: Map<String, String>,
    remember: Boolean,
    activity: MainActivity,
    token: MutableState<String?>,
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
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // The device name sent is the manufacturer and model joined by a space.
    runCatching { Api.login(role.mode, creds, remember, Build.MANUFACTURER + " " + Build.MODEL) }
        .onSuccess { session ->
            if (remember) activity.store.token = session.token
            // The token is set in state even when remember is false; only remembered sign-ins also
            // save it to the store.
            token.value = session.token
            activity.parentLinkToken = null
            // A load failure keeps the sign-in: the token stays set and only its message, possibly
            // null, goes to error.
            runCatching {
                load(profile, timetable, homework, notices, day, loadingClasses,
                    classes, offerings, assessments, attendance, marks, session.token)
            }.onFailure { error.value = it.message }
        }
        .onFailure { error.value = it.message ?: "Sign-in failed." }
    // This runs after both outcomes, so busy resets however login ends.
    busy.value = false
}
