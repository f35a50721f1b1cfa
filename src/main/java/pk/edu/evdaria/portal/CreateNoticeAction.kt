/*
 * Creates a notice through Api, reloads all notices, then clears the notices loading flag; the
 * scope argument goes unused.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.Notice

private class CreateNoticeAction(
    private val token: String,
    private val off: Int,
    private val title: String,
    private val body: String,
    private val notices: MutableState<List<Notice>>,
    private val loadingNotices: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A failed create is ignored; the list is reloaded either way.
        runCatching { Api.createNotice(token, off, title, body) }
        val fresh = runCatching { Api.notices(token) }.getOrNull()
        // When the reload fails, fresh is null and the old list is reassigned, keeping the last
        // loaded notices on screen.
        notices.value = fresh ?: notices.value
        loadingNotices.value = false
    }
}
