/*
 * Maps one time-table period from JSON into an immutable value. Room, teacher and section go
 * through strOrNull, and the other fields fall back to org.json defaults.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One period of the time table. */
data class Period(
    val period: Int,
    val start: String,
    val end: String,
    val subject: String,
    val room: String?,
    val teacher: String?,
    val section: String?,
) {
    companion object {
        /**
         * A missing period number reads as 0, and a missing start, end or subject reads as an
         * empty string.
         */
        fun from(o: JSONObject) = Period(
            period = o.optInt("period"),
            start = o.optString("start"),
            end = o.optString("end"),
            subject = o.optString("subject"),
            room = o.strOrNull("room"),
            teacher = o.strOrNull("teacher"),
            section = o.strOrNull("section"),
        )
    }
}
