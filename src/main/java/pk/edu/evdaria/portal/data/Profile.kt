/*
 * Turns a JSON object into the logged-in user's profile, falling back to defaults for missing keys
 * instead of failing.
 */
package pk.edu.evdaria.portal.data

import org.json.JSONObject

/** Profile of the logged-in user. */
data class Profile(
    val type: String,               // defaults to "student"
    val name: String,
    val registrationNo: String?,
    val session: String?,
    val programme: String?,
    val section: String?,
    val roles: List<String> = emptyList(),
) {
    companion object {
        /**
         * A missing type becomes "student" and a missing name an empty string; roles are read one
         * element at a time only when the key holds a JSON array, otherwise the list stays empty.
         */
        fun from(o: JSONObject) = Profile(
            type = o.optString("type", "student"),
            name = o.optString("name"),
            registrationNo = o.strOrNull("registration_no"),
            session = o.strOrNull("session"),
            programme = o.strOrNull("programme"),
            section = o.strOrNull("section"),
            roles = o.optJSONArray("roles")?.let { arr ->
                (0 until arr.length()).map { arr.getString(it) }
            } ?: emptyList(),
        )
    }
}
