package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One student on a marking roster. */
data class RosterEntry(
    val studentId: Int,
    val name: String,
    val registrationNo: String,
    val status: String?,            // null when missing or JSON null
) {
    companion object {
        /**
         * A missing student_id reads as 0 and missing strings as empty, so absent and blank look
         * alike.
         */
        fun from(o: JSONObject) = RosterEntry(
            studentId = o.optInt("student_id"),
            name = o.optString("name"),
            registrationNo = o.optString("registration_no"),
            status = if (o.isNull("status")) null else o.strOrNull("status"),
        )
    }
}
