/*
 * Builds one Assessment record from a JSON object by copying each snake_case key into the matching
 * property.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One assessment row. */
data class Assessment(
    val assessmentId: Int,
    val offeringId: Int,
    val category: String,
    val title: String,
    val maxMarks: Double,
    val heldOn: String?,
    val published: Boolean,
    val subject: String,
    val section: String?,
    val entered: Int,
) {
    companion object {
        /**
         * Missing fields fall back to org.json defaults: 0 for the Int fields, an empty string for
         * category, title and subject, NaN for maxMarks and false for published; heldOn and
         * section go through strOrNull.
         */
        fun from(o: JSONObject) = Assessment(
            assessmentId = o.optInt("assessment_id"),
            offeringId = o.optInt("offering_id"),
            category = o.optString("category"),
            title = o.optString("title"),
            maxMarks = o.optDouble("max_marks"),
            heldOn = o.strOrNull("held_on"),
            published = o.optBoolean("published"),
            subject = o.optString("subject"),
            section = o.strOrNull("section"),
            entered = o.optInt("entered"),
        )
    }
}
