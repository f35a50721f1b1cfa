/*
 * Fetches one assessment's mark roster into Compose state: the roster on success, or the
 * exception's message on failure.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.AssessmentRoster

suspend fun loadAssessmentRoster(
    t: String,
    a: Assessment,
    markRoster: MutableState<AssessmentRoster?>,
    error: MutableState<String?>,
    loadingMarkRoster: MutableState<Boolean>,
) {
    runCatching { Api.assessmentRoster(t, a.assessmentId) }
        .onSuccess { r -> markRoster.value = r }
        .onFailure { err -> error.value = err.message }
    // Runs after either outcome, so the loading flag ends false.
    loadingMarkRoster.value = false
}
