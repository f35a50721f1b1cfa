/*
 * Saves a marks sheet with its publish choice; only a successful save refetches offerings and
 * assessments and closes the open assessment, while a failed one sets error.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.AssessmentRoster
import pk.edu.evdaria.portal.data.MarkEntry
import pk.edu.evdaria.portal.data.Offering

/** Saves a marks sheet, then reloads offerings and assessments and closes the sheet. */
suspend fun saveMarksAndReload(
    t: String, id: Int, entries: List<MarkEntry>, publish: Boolean,
    offerings: MutableState<List<Offering>>,
    assessments: MutableState<List<Assessment>>,
    openAssessment: MutableState<Assessment?>,
    markRoster: MutableState<AssessmentRoster?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    val saved = runCatching { Api.saveMarks(t, id, entries, publish) }
    if (saved.isSuccess) {
        val fresh = runCatching { Api.assessments(t) }
        // Both lists come from one Api.assessments pair, so they update together or, on failure,
        // not at all.
        if (fresh.isSuccess) { offerings.value = fresh.getOrThrow().first; assessments.value = fresh.getOrThrow().second }
        openAssessment.value = null; markRoster.value = null
    }
    // A failed save leaves the sheet open with this message.
    saved.exceptionOrNull()?.let { error.value = it.message ?: "Could not save marks." }
    saving.value = false
}
