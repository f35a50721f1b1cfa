/*
 * A MainActivity extension that forwards to loadClasses, reordering the arguments to that call's
 * parameter order.
 */
package pk.edu.evdaria.portal

import androidx.compose.runtime.MutableState
import pk.edu.evdaria.portal.data.TeachingClass

suspend fun MainActivity.reloadClasses(
    t: String,
    picked: String,
    loadingClasses: MutableState<Boolean>,
    classes: MutableState<List<TeachingClass>>,
) {
    loadClasses(loadingClasses, classes, t, picked)
}
