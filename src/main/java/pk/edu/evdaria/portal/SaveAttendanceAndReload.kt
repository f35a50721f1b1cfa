/*
 * Saves an attendance sheet through Api and, only when that succeeds, refetches the day's classes
 * and closes the sheet; the caller's error and saving states report the outcome.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.RosterEntry
import pk.edu.evdaria.portal.data.TeachingClass

/** Saves a take-attendance sheet, then reloads the class list and closes the sheet. */
suspend fun saveAttendanceAndReload(
    t: String, slot: Int, entries: Map<Int, String>,
    day: MutableState<String>,
    classes: MutableState<List<TeachingClass>>,
    openClass: MutableState<TeachingClass?>,
    roster: MutableState<List<RosterEntry>>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // runCatching keeps a failed save from escaping, so saving is still reset below.
    val saved = runCatching { Api.saveAttendance(t, slot, day.value, entries) }
    if (saved.isSuccess) {
        val fresh = runCatching { Api.classes(t, day.value) }
        // A failed refetch keeps the previous list without setting error.
        classes.value = if (fresh.isSuccess) fresh.getOrThrow() else classes.value
        openClass.value = null; roster.value = emptyList()
    }
    saved.exceptionOrNull()?.let { error.value = it.message ?: "Could not save." }
    saving.value = false
}
