/*
 * Turns one announcement JSON object into an immutable Notice. Title is read with optString, and
 * the other text fields go through strOrNull.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One announcement. */
data class Notice(
    val noticeId: Int,
    val title: String,
    val body: String?,
    val audience: String?,
    val sections: String?,
    val publishedAt: String?,
) {
    companion object {
        /**
         * A missing notice_id reads as 0, and a missing title reads as an empty string.
         */
        fun from(o: JSONObject) = Notice(
            noticeId = o.optInt("notice_id"),
            title = o.optString("title"),
            body = o.strOrNull("body"),
            audience = o.strOrNull("audience"),
            sections = o.strOrNull("sections"),
            publishedAt = o.strOrNull("published_at"),
        )
    }
}
