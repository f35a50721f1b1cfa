package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.Api
import pk.edu.evdaria.portal.data.AppVersion

/** Checks the server's latest version and stores it in [update] when its code is above [installed]. */
internal suspend fun checkForUpdate(update: MutableState<AppVersion?>, installed: Long) {
    // Any failure here yields null, so the check never throws and leaves update untouched.
    val latest = runCatching { Api.appVersion() }.getOrNull()
    if (latest != null && latest.latestCode > installed) update.value = latest
}
