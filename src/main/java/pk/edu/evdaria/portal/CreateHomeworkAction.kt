/*
 * Creates a homework entry through Api, reloads the whole homework list, then clears the homework
 * loading flag; the scope argument goes unused.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Homework

private class CreateHomeworkAction(
    private val token: String,
    private val off: Int,
    private val title: String,
    private val details: String,
    private val due: String,
    private val homework: MutableState<List<Homework>>,
    private val loadingHomework: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed create is ignored; the list is reloaded either way.
        runCatching { Api.createHomework(token, off, title, details, due) }
        val fresh = runCatching { Api.homework(token) }.getOrNull()
        // A failed reload yields null, so the previous list is written back unchanged.
        homework.value = fresh ?: homework.value
        // Cleared whether or not either call succeeded.
        loadingHomework.value = false
    }
}
