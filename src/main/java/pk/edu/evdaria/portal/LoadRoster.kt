/*
 * Fetches the roster for one class slot on the selected day into Compose state, or records the
 * failure's message in error.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.RosterEntry
import pk.edu.evdaria.portal.data.TeachingClass

suspend fun loadRoster(
    t: String,
    tc: TeachingClass,
    day: MutableState<String>,
    roster: MutableState<List<RosterEntry>>,
    error: MutableState<String?>,
    loadingRoster: MutableState<Boolean>,
) {
    // The day is read when this runs, not captured earlier.
    runCatching { Api.roster(t, tc.slotId, day.value) }
        .onSuccess { r -> roster.value = r }
        .onFailure { err -> error.value = err.message }
    loadingRoster.value = false
}
