/*
 * Maps a list index to its entry's key by passing items[index] to key.
 */
package pk.edu.evdaria.portal.ui

import pk.edu.evdaria.portal.data.RosterEntry

internal class AttendanceItemKeys(
    private val key: (RosterEntry) -> Any,
    private val items: List<RosterEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
