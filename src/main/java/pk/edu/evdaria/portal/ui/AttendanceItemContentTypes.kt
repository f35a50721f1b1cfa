/*
 * Maps a list index to its entry's content type by passing items[index] to contentType.
 */
package pk.edu.evdaria.portal.ui

import pk.edu.evdaria.portal.data.RosterEntry

internal class AttendanceItemContentTypes(
    private val contentType: (RosterEntry) -> Any?,
    private val items: List<RosterEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
