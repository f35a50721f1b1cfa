/*
 * Maps one timetable entry from JSON into a teacher's class block, reading every field leniently
 * so absent keys give defaults.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One class block on a teacher's timetable. */
data class TeachingClass(
    val slotId: Int,
    val period: Int,
    val start: String,
    val end: String,
    val subject: String,
    val section: String?,
    val room: String?,
    val roll: Int,
    val marked: Boolean,
) {
    companion object {
        /**
         * Absent numbers become 0, absent text an empty string and a missing marked flag false, so
         * a slotId of 0 may mean the key was absent.
         */
        fun from(o: JSONObject) = TeachingClass(
            slotId = o.optInt("slot_id"),
            period = o.optInt("period"),
            start = o.optString("start"),
            end = o.optString("end"),
            subject = o.optString("subject"),
            section = o.strOrNull("section"),
            room = o.strOrNull("room"),
            roll = o.optInt("roll"),
            marked = o.optBoolean("marked"),
        )
    }
}
