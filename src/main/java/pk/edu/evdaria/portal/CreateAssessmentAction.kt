/*
 * Creates an assessment through Api, reloads offerings and assessments from one call, then clears
 * the marks loading flag; the scope argument goes unused.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Assessment
import pk.edu.evdaria.portal.data.Offering

private class CreateAssessmentAction(
    private val token: String,
    private val off: Int,
    private val cat: String,
    private val title: String,
    private val max: Double,
    private val held: String?,
    private val offerings: MutableState<List<Offering>>,
    private val assessments: MutableState<List<Assessment>>,
    private val loadingMarks: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed create is ignored; the lists are reloaded either way.
        runCatching { Api.createAssessment(token, off, cat, title, max, held.orEmpty()) }
        // The pair's first element holds offerings and second holds assessments; a failed reload
        // gives null.
        val loaded = runCatching { Api.assessments(token) }.getOrNull()
        // On null, both lists keep their old values.
        if (loaded != null) {
            offerings.value = loaded.first
            assessments.value = loaded.second
        }
        // Cleared whether either call succeeded or not.
        loadingMarks.value = false
    }
}
