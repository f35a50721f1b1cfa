/*
 * Builds an Attendance record from one JSON object, reading the four status counts from a nested
 * counts object and the totals and percentage from the top level.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** Attendance counts, totals and percentage. */
data class Attendance(
    val present: Int, val absent: Int, val late: Int, val leave: Int,
    val total: Int, val attended: Int, val percentage: Double?,
) {
    companion object {
        fun from(o: JSONObject): Attendance {
            // A missing counts object becomes an empty one, so every count reads as 0.
            val c = o.optJSONObject("counts") ?: JSONObject()
            // isNull is true for a missing key or JSON null, so percentage stays null rather than
            // becoming 0.0.
            return Attendance(
                present = c.optInt("present"), absent = c.optInt("absent"),
                late = c.optInt("late"), leave = c.optInt("leave"),
                total = o.optInt("total"), attended = o.optInt("attended"),
                percentage = if (o.isNull("percentage")) null else o.optDouble("percentage"),
            )
        }
    }
}
