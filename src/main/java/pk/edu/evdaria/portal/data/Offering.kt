/*
 * Reads a subject offering from JSON and gives it a display label.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** A subject offering, optionally tied to a section. */
data class Offering(
    val offeringId: Int,
    val subject: String,
    val section: String?,
) {
    /**
     * Drops a null section, so subject "Physics" with section "B" gives "Physics · B", and with no
     * section just "Physics".
     */
    val label: String get() = listOfNotNull(subject, section).joinToString(" · ")

    companion object {
        fun from(o: JSONObject) = Offering(
            offeringId = o.optInt("offering_id"),
            subject = o.optString("subject"),
            section = o.strOrNull("section"),
        )
    }
}
