/*
 * Maps one homework JSON object onto a Homework record, where section, details, dueDate and
 * createdAt go through strOrNull.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

data class Homework(
    val homeworkId: Int,
    val subject: String,
    val section: String?,
    val title: String,
    val details: String?,
    val dueDate: String?,
    val createdAt: String?,
) {
    companion object {
        /**
         * A missing homework_id reads as 0, and a missing subject or title reads as an empty
         * string.
         */
        fun from(o: JSONObject) = Homework(
            homeworkId = o.optInt("homework_id"),
            subject = o.optString("subject"),
            section = o.strOrNull("section"),
            title = o.optString("title"),
            details = o.strOrNull("details"),
            dueDate = o.strOrNull("due_date"),
            createdAt = o.strOrNull("created_at"),
        )
    }
}
