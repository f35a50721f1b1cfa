/*
 * Builds one read-only mark row from a JSON object. Each field is read by its key, and obtained
 * stays null when the JSON value is null.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** One mark row, read-only. */
data class Mark(
    val subject: String,
    val title: String,
    val obtained: Double?,
    val max: Double,
    val absent: Boolean,
    val heldOn: String?,
) {
    companion object {
        /**
         * A missing max reads as NaN. Obtained is null when its key is missing or JSON null.
         */
        fun from(o: JSONObject) = Mark(
            subject = o.optString("subject"),
            title = o.optString("title"),
            obtained = if (o.isNull("obtained")) null else o.optDouble("obtained"),
            max = o.optDouble("max"),
            absent = o.optBoolean("absent"),
            heldOn = o.strOrNull("held_on"),
        )
    }
}
