/*
 * Maps one student's JSON row of a mark entry to an immutable value, keeping obtained null rather
 * than zero when no score is given.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One student row of a mark entry. */
data class MarkEntry(
    val studentId: Int,
    val name: String = "",
    val registrationNo: String = "",
    val obtained: Double?,
    val absent: Boolean,
) {
    companion object {
        /**
         * A missing student_id reads as 0, and a missing name or registration_no reads as an empty
         * string.
         */
        fun from(o: JSONObject) = MarkEntry(
            studentId = o.optInt("student_id"),
            name = o.optString("name"),
            registrationNo = o.optString("registration_no"),
            obtained = if (o.isNull("obtained")) null else o.optDouble("obtained"),
            absent = o.optBoolean("absent"),
        )
    }
}
